/*
 * A box holding one replaceable value of type T, which is null when built with the no-argument
 * constructor.
 */
package fi.selbenix.common;

public class Mutable<T> {
    public Mutable() {

    }

    public Mutable(final T value) {
        super();
        mValue = value;
    }

    public T getValue() {
        return mValue;
    }

    public void setValue(final T mValue) {
        this.mValue = mValue;
    }

    private T mValue;
}
