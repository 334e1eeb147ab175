/*
 * Contract for something that can be canceled and then asked whether it has been.
 */
package fi.selbenix.common.interfaces;

public interface Cancelable {
    void cancel();

    boolean isCanceled();
}
