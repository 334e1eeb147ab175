/*
 * Describes one manifest entry: its remote URL resolved against the manifest root, its path
 * relative to a content directory, its sha256 hash ID, its byte size and its encryption kind.
 * ManifestParser builds each instance, and all fields are fixed at construction.
 */
package fi.selbenix.richiefetch.manifest;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ManifestFile {
    /**
     * Has source retention only, so it marks int values meant to be NONE or V1 without any runtime
     * check.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface FetchEncryptionType {}

    /**
     * ManifestParser maps a JSON null "encryption" value to NONE and the string "v1" to V1.
     */
    public static final int NONE = 0;
    public static final int V1 = 1;

    public ManifestFile(String remoteUrl, String relativePath, String hashId, long size, int encryptionType) {
        mRemoteUrl = remoteUrl;
        mRelativePath = relativePath;
        mHashId = hashId;
        mSize = size;
        mEncryptionType = encryptionType;
    }

    public int getEncryptionType() {
        return mEncryptionType;
    }

    public String getHashId() {
        return mHashId;
    }

    public String getRelativePath() {
        return mRelativePath;
    }

    public String getRemoteUrl() {
        return mRemoteUrl;
    }

    public long getSize() {
        return mSize;
    }

    private final String mRemoteUrl;
    private final String mRelativePath;
    private final String mHashId;
    private final long mSize;
    @FetchEncryptionType private final int mEncryptionType;

}
