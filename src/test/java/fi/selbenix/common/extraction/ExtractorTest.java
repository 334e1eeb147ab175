package fi.selbenix.common.extraction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ExtractorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Arguments alternate name and content; null content writes no bytes and is used for directory
     * entries such as "img/", while "" gives an empty file.
     */
    private static byte[] zip(String... namesAndContents) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndContents[i]));
                if (namesAndContents[i + 1] != null) {
                    zip.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
                }
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /**
     * A tar entry's size must be set before it is written, so the content is encoded first; null
     * content is not handled here.
     */
    private static byte[] tar(String... namesAndContents) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(bytes)) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                byte[] content = namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8);
                TarArchiveEntry entry = new TarArchiveEntry(namesAndContents[i]);
                entry.setSize(content.length);
                tar.putArchiveEntry(entry);
                tar.write(content);
                tar.closeArchiveEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void unzipsFilesAndFoldersFromAFile() throws Exception {
        File archive = tmp.newFile("ad.zip");
        Files.write(archive.toPath(), zip("index.html", "<html/>", "img/", null, "img/a.png", "png", "empty.txt", ""));
        File dest = new File(tmp.getRoot(), "out");
        List<String> extracted = new ArrayList<>();
        boolean[] completed = {false};
        Unzip unzip = new Unzip();
        unzip.setListener(new Extractor.Listener() {
            @Override
            public void onExtractedFile(String relativeFilePath) {
                extracted.add(relativeFilePath);
            }

            @Override
            public void onComplete(Extractor extractor, boolean success) {
                completed[0] = success;
            }
        });

        assertTrue(unzip.extract(archive, dest));
        assertTrue(completed[0]);
        // The directory entry "img/" is not reported; only files are reported, in archive order.
        assertEquals(Arrays.asList("index.html", "img/a.png", "empty.txt"), extracted);
        assertEquals("<html/>", read(new File(dest, "index.html")));
        assertEquals("png", read(new File(dest, "img/a.png")));
        // An empty entry is still created as a zero-length file.
        assertEquals(0, new File(dest, "empty.txt").length());
    }

    @Test
    public void untarsAStreamSkippingFilesTheListenerRefuses() throws Exception {
        File dest = new File(tmp.getRoot(), "issue");
        Untar untar = new Untar();
        untar.setListener(new Extractor.Listener() {
            @Override
            public boolean shouldExtractFile(String relativeFilePath, long originalSize) {
                // Only shouldExtractFile is overridden, so the other callbacks stay as Listener
                // defines them; names ending in ".skip" are refused.
                return !relativeFilePath.endsWith(".skip");
            }
        });
        // Extracts from a stream; "pages/1.pdf" also shows that missing parent directories are
        // created.
        assertTrue(untar.extract(new ByteArrayInputStream(tar("pages/1.pdf", "page one", "x.skip", "no", "toc.json", "{}")), dest));
        assertEquals("page one", read(new File(dest, "pages/1.pdf")));
        assertEquals("{}", read(new File(dest, "toc.json")));
        assertFalse(new File(dest, "x.skip").exists());
    }

    @Test
    public void refusesEntriesOutsideTheDestinationAndStops() throws Exception {
        File dest = new File(tmp.getRoot(), "inner");
        // "../evil.txt" would land in the temporary root beside "inner": extraction returns false,
        // writes nothing outside, keeps the a.txt already written and stops before b.txt.
        boolean ok = new Unzip().extract(new ByteArrayInputStream(zip("a.txt", "a", "../evil.txt", "evil", "b.txt", "b")), dest);
        assertFalse(ok);
        assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
        assertTrue(new File(dest, "a.txt").exists());
        assertFalse(new File(dest, "b.txt").exists());
    }

    @Test
    public void brokenArchiveFails() throws Exception {
        byte[] archive = tar("a.txt", "0123456789");
        // A tar entry is a 512-byte header followed by its content padded to 512-byte blocks, so
        // 515 bytes keep the header and only 3 of the 10 content bytes.
        byte[] truncated = Arrays.copyOf(archive, 515);
        assertFalse(new Untar().extract(new ByteArrayInputStream(truncated), new File(tmp.getRoot(), "t")));
    }
}
