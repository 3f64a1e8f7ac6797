package app.laundry;

import android.view.GestureDetector;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Disables long press on a recycler view's matching touch listener.
 */
public abstract class RecyclerLongPressFix {


    /**
     * Looks up the recycler view's listener list by reflection and turns off long press on the
     * gesture detector of the matching listener.
     *
     * @param recycler  a RecyclerView class instance.
     */
    public static void disableLongPress(final RecyclerView recycler){
        // Every lookup failure below only prints the stack trace and skips the remaining steps, so
        // the method returns without changing anything.
        Field listenersField = null;
        Object listeners = null;
        ArrayList list = null;

        try{
            // The listener list is found by the field name "mOnItemTouchListeners". If no field has
            // that name, nothing is changed.
            listenersField = RecyclerView.class.getDeclaredField("mOnItemTouchListeners");
        } catch(NoSuchFieldException nfe){
            nfe.printStackTrace();
        }

        if(listenersField != null){
            try{
                listenersField.setAccessible(true);
                listeners = listenersField.get(recycler);
            } catch(ReflectiveOperationException roe){
                roe.printStackTrace();
            }
        }

        if(listeners != null){
            try{
                list = (ArrayList)listeners;
            } catch(ClassCastException cce){
                cce.printStackTrace();
            }
        }

        if(list != null) {
            for (Object item : list) {
                RecyclerView.OnItemTouchListener l = (RecyclerView.OnItemTouchListener) item;

                // Only a listener whose class name is exactly
                // "androidx.recyclerview.selection.GestureDetectorWrapper" is changed; all others
                // are left as they are.
                if (l.getClass().getName().equals("androidx.recyclerview.selection.GestureDetectorWrapper")) {
                    Field detectorField = null;
                    Object detector = null;

                    try {
                        detectorField = l.getClass().getDeclaredField("mDetector");
                    } catch (NoSuchFieldException nfe) {
                        nfe.printStackTrace();
                    }

                    if (detectorField != null) {
                        try {
                            detectorField.setAccessible(true);
                            detector = detectorField.get(l);
                        } catch (ReflectiveOperationException roe) {
                            roe.printStackTrace();
                        }
                    }

                    // Also false when the field could not be read, so a null detector is skipped.
                    if (detector instanceof GestureDetector) {
                        ((GestureDetector)detector).setIsLongpressEnabled(false);
                    }
                }
            }
        }

        return;
    }

}
