package fi.selbenix.ads;

import java.io.File;

/**
 * Where the MRAID script of one SDK version is kept: base dir / version + suffix.
 */
public class MraidFiles {
    private final File mMraidFile;

    public MraidFiles(File baseDir, String version, String suffix) {
        mMraidFile = new File(baseDir, version + suffix);
    }

    public File getMraidFile() {
        return mMraidFile;
    }
}
