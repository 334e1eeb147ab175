/*
 * Codes for LibraryActivityHandler; getValue gives the int that is compared with msg.what.
 */
package fi.selbenix.maggio.library.ui;

/**
 * Message codes of LibraryActivityHandler.
 */
public enum LibraryActivityMessages {
    MSG_OPEN_ISSUE(1);

    private final int mValue;

    LibraryActivityMessages(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }
}
