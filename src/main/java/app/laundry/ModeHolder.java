/*
 * Keeps one process-wide Mode in a static field that starts at value 0; setMode replaces it and
 * getMode returns the last one set.
 */
package app.laundry;

/**
 * Holds the current mode.
 */
public abstract class ModeHolder {

    private static Mode current = new Mode(0);

    /**
     * Mode value.
     */
    public static class Mode {

        public final int value;

        public Mode(int m){
            value = m;
        }
    }

    public static void setMode(Mode m){
        current = m;
    }
    public static Mode getMode(){

        return current;
    }

}
