package fi.selbenix.maggio.library.util;

import fi.selbenix.maggio.reader.Maggio;

/**
 * Reader calls the library needs when its data is reset.
 */
public class MaggioPrivateApi {
    private MaggioPrivateApi() {
    }

    public static void invalidateInstance() {
        Maggio.invalidateInstance();
    }
}
