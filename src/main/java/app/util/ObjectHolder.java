package app.util;

/**
 * A mutable box for one value, used to hand a result out of a method or across threads.
 *
 * @param <T> Type of the held value
 */
public class ObjectHolder<T> {
    private volatile T value;

    public ObjectHolder(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }
}
