/*
 * Checked exception for XML parsing failures, carrying a message and an optional cause.
 */
package fi.selbenix.maggio.reader.model;

public class XMLParsingException extends Exception {
    public XMLParsingException(String exception) {
        super(exception);
    }

    public XMLParsingException(String exception, Throwable throwable) {
        super(exception, throwable);
    }
}
