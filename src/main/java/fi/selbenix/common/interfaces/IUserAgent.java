/*
 * Marker interface with no members; implementors share only the type itself.
 */
package fi.selbenix.common.interfaces;

public interface IUserAgent {
}
