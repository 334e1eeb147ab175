/*
 * Decodes a page orientation's image from disk: the file path in its page file reference is
 * resolved against the issue's base path, and the whole file is decoded with BitmapFactory.
 */
package fi.selbenix.maggio.reader.rendering.bitmaps;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import fi.selbenix.maggio.reader.model.PageOrientation;

import java.io.File;

/**
 * Decodes the page image file (webp, png, jpeg) of a page orientation.
 */
public class PageBitmapProvider extends BitmapProvider {
    private final PageOrientation mPageOrientation;

    public PageBitmapProvider(PageOrientation pageOrientation) {
        mPageOrientation = pageOrientation;
    }

    public File getFile() {
        return new File(mPageOrientation.getPage().getIssue().getIssueBasePath(),
                mPageOrientation.getPageFileReference().getFilePath());
    }

    @Override
    public Bitmap getBitmap() {
        // A null path means there is no file to decode, and checking here keeps getFile from
        // building a File with a null child path, which would throw.
        if (mPageOrientation.getPageFileReference().getFilePath() == null) {
            return null;
        }
        // decodeFile returns null when the file is missing or can't be decoded, which matches
        // getBitmap's contract.
        return BitmapFactory.decodeFile(getFile().getAbsolutePath());
    }
}
