/*
 * Contract for reading a whole byte array and for writing one, where write returns a boolean.
 */
package fi.selbenix.common.files;

public interface DataStore {
    byte[] read();

    boolean write(byte[] bytes);
}
