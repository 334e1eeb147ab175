/*
 * Checks ManifestParser's two levels of rejection: single bad entries are dropped and the rest
 * kept, while some faults make the whole result null. The entry helper builds each file object as
 * JSON text.
 */
package fi.selbenix.richiefetch.manifest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ManifestParserTest {
    /**
     * Example: entry("b.bin", ",\"bytes\":7", "\"v1\"") gives
     * {"file":"b.bin","sha256":"h-b.bin","bytes":7,"encryption":"v1"}. Passing "" as bytes leaves
     * the field out entirely.
     */
    private static String entry(String file, String bytes, String encryption) {
        return "{\"file\":\"" + file + "\",\"sha256\":\"h-" + file + "\"" + bytes + ",\"encryption\":" + encryption + "}";
    }

    @Test
    public void parsesEntriesSkipsBadOnesAndResolvesUrls() {
        String json = "{\"files\":[" + entry("a dir/x y.txt", ",\"bytes\":5", "null") + ","
                + entry("b.bin", ",\"bytes\":7", "\"v1\"") + ","
                + entry("nosize.txt", "", "null") + ","
                + entry("../escape.txt", ",\"bytes\":1", "null") + "]}";
        Manifest manifest = ManifestParser.parseManifest(json, "http://127.0.0.1/content/v1/");
        // Of four entries two remain: nosize.txt has no bytes, and ../escape.txt climbs out of the
        // root.
        assertEquals(2, manifest.getFiles().size());
        ManifestFile first = manifest.getFiles().get(0);
        // The relative path is resolved against the root URL, with each space percent-encoded as
        // %20.
        assertEquals("http://127.0.0.1/content/v1/a%20dir/x%20y.txt", first.getRemoteUrl());
        assertEquals(5, first.getSize());
        assertEquals(ManifestFile.NONE, first.getEncryptionType());
        assertEquals(ManifestFile.V1, manifest.getFiles().get(1).getEncryptionType());
    }

    @Test
    public void rejectsWholeManifest() {
        String root = "http://127.0.0.1/c/";
        // the same path twice, an unknown or absent encryption, nothing usable, not JSON
        assertNull(ManifestParser.parseManifest("{\"files\":[" + entry("a", ",\"bytes\":1", "null") + ","
                + entry("a", ",\"bytes\":1", "null") + "]}", root));
        assertNull(ManifestParser.parseManifest("{\"files\":[" + entry("a", ",\"bytes\":1", "\"v9\"") + "]}", root));
        assertNull(ManifestParser.parseManifest("{\"files\":[{\"file\":\"a\",\"sha256\":\"h\",\"bytes\":1}]}", root));
        // The only entry lacks bytes and is skipped, which leaves no usable file, so the manifest
        // is rejected.
        assertNull(ManifestParser.parseManifest("{\"files\":[" + entry("a", "", "null") + "]}", root));
        assertNull(ManifestParser.parseManifest("not json", root));
    }
}
