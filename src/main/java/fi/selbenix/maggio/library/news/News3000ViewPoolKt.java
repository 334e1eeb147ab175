/*
 * Declares only a private constant, MAX_SIZE, set to 20.
 */
package fi.selbenix.maggio.library.news;

public final class News3000ViewPoolKt {
    private static final int MAX_SIZE = 20;
}
