/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package fi.selbenix.okhttp3;

public class CookieHelper1 {}
