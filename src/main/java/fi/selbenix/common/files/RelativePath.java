/*
 * Identifies a file by a root identifier plus a path under that root, with an absolute path
 * attached for local use. Equality, hashing and the dictionary form use only the identifier and
 * the relative path, so two instances on different absolute paths still compare equal and
 * serialize the same.
 */
package fi.selbenix.common.files;

import java.util.HashMap;

public class RelativePath {

    private final String ROOT_ID_KEY = "rootIdentifier";
    private final String RELATIVE_PATH_KEY = "relativePath";

    private final String mRootIdentifier;
    private final String mRelativePath;
    private String mAbsolutePath;

    public RelativePath(String rootIdentifier, String relativePath, String absolutePath) {
        mRootIdentifier = rootIdentifier;
        mRelativePath = relativePath;
        mAbsolutePath = absolutePath;
    }

    public String absolutePath() {
        return mAbsolutePath;
    }

    /**
     * The absolute path is left out, so a reader must rebuild it, as RelativePathFactory does.
     */
    public HashMap<String, String> dictionaryRepresentation() {
        HashMap<String, String> dict = new HashMap<>();
        dict.put(ROOT_ID_KEY, mRootIdentifier);
        dict.put(RELATIVE_PATH_KEY, mRelativePath);
        return dict;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if ((o == null) || (getClass() != o.getClass())) return false;

        RelativePath that = (RelativePath) o;

        // mAbsolutePath is ignored here, matching hashCode, which XORs the same two fields.
        if (!that.mRootIdentifier.equals(mRootIdentifier)) return false;
        return that.mRelativePath.equals(mRelativePath);
    }

    @Override
    public int hashCode() {
        return mRootIdentifier.hashCode() ^ mRelativePath.hashCode();
    }

    public String relativePath() {
        return mRelativePath;
    }

    public void setAbsolutePath(String absolutePath) {
        mAbsolutePath = absolutePath;
    }

    /**
     * Keys missing from the map leave the fields null, and mAbsolutePath stays null until
     * setAbsolutePath is called.
     */
    public RelativePath(HashMap<String, String> dictionaryRepresentation) {
        mRootIdentifier = dictionaryRepresentation.get(ROOT_ID_KEY);
        mRelativePath = dictionaryRepresentation.get(RELATIVE_PATH_KEY);
    }

}
