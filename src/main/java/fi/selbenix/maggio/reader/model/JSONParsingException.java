/*
 * Checked exception carrying a message and an optional cause for JSON parsing failures.
 */
package fi.selbenix.maggio.reader.model;

public class JSONParsingException extends Exception {
	// MARK: - Lifecycle

	public JSONParsingException(String message) {
		super(message);
	}

	public JSONParsingException(String message, Exception cause) {
		super(message, cause);
	}
}
