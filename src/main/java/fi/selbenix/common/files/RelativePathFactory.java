/*
 * Converts between absolute paths and RelativePath objects for a single root directory, tagging
 * each one it builds with the identifier "Default".
 */
package fi.selbenix.common.files;

import java.io.File;
import java.util.HashMap;

public class RelativePathFactory {

    private final String mRootPath;

    public RelativePathFactory(String rootPath) {
        // The trailing slash makes the prefix test match whole directory names: root "/data"
        // becomes "/data/", so "/data/a/b.txt" yields "a/b.txt" and "/database/x" is rejected.
        if (!rootPath.endsWith("/")) {
            rootPath += "/";
        }
        mRootPath = rootPath;
    }

    public RelativePath relativePath(String absolutePath) {
        // Paths outside the root give null instead of a RelativePath.
        if (!absolutePath.startsWith(mRootPath)) {
            return null;
        }
        String relativePath = absolutePath.substring(mRootPath.length());
        return new RelativePath("Default", relativePath, absolutePath);
    }

    public RelativePath relativePath(HashMap<String, String> dictionaryRepresentation) {
        RelativePath relativePath = new RelativePath(dictionaryRepresentation);
        String path = relativePath.relativePath();
        // A dictionary without a relative path entry gives null.
        if (path == null) {
            return null;
        } else {
            File fullPath = new File(mRootPath, path);
            relativePath.setAbsolutePath(fullPath.getAbsolutePath());
            return relativePath;
        }
    }

}
