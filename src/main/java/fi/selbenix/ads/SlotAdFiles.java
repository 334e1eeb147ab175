/*
 * Persists three text files for the ad selector: its script, the script's ETag and the selector's
 * state. All reads and writes run on the background executor, and load results are posted back
 * through the main executor to the caller's callback. Each write goes to a sibling ".tmp" file
 * first, which is then renamed over the target. The ETag is tied to the script: it is read only
 * when the script exists, and it is removed when a script is saved without one.
 */
package fi.selbenix.ads;

import fi.selbenix.common.Log;
import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;

/**
 * Stores the ad selector script, its ETag and the selector state. File work runs on the
 * background executor; results are handed back on the main executor.
 */
public class SlotAdFiles {
    /**
     * Receives null contents and a null etag when no script file exists or it could not be read.
     */
    public interface AdSelectorLoaded {
        void onLoaded(String contents, String etag);
    }

    public interface StateLoaded {
        void onLoaded(String state);
    }

    private final Executor mMainExecutor;
    private final Executor mBackgroundExecutor;
    private final File mSelectorFile;
    private final File mEtagFile;
    private final File mStateFile;

    public SlotAdFiles(Executor mainExecutor, Executor backgroundExecutor, File selectorFile, File etagFile, File stateFile) {
        mMainExecutor = mainExecutor;
        mBackgroundExecutor = backgroundExecutor;
        mSelectorFile = selectorFile;
        mEtagFile = etagFile;
        mStateFile = stateFile;
    }

    /**
     * contents is null when no selector is stored.
     */
    public void loadAdSelector(final AdSelectorLoaded callback) {
        mBackgroundExecutor.execute(() -> {
            final String contents = read(mSelectorFile);
            // The ETag is read only after a script was read, so a leftover ETag is never returned
            // without its script.
            final String etag = contents == null ? null : read(mEtagFile);
            // The callback is posted to the main executor rather than run on the background one.
            mMainExecutor.execute(() -> callback.onLoaded(contents, etag));
        });
    }

    public void loadState(final StateLoaded callback) {
        mBackgroundExecutor.execute(() -> {
            final String state = read(mStateFile);
            mMainExecutor.execute(() -> callback.onLoaded(state));
        });
    }

    public void saveState(final String state) {
        // Order between saves and loads follows the background executor; with a serial executor, a
        // load queued after a save sees the saved state.
        mBackgroundExecutor.execute(() -> write(mStateFile, state));
    }

    public void saveAdSelector(final String adSelector, final String etag) {
        mBackgroundExecutor.execute(() -> {
            write(mSelectorFile, adSelector);
            // Without a new ETag the old one is deleted, so it can't end up paired with a
            // different script.
            if (etag != null) {
                write(mEtagFile, etag);
            } else if (mEtagFile.exists() && !mEtagFile.delete()) {
                Log.warn("Could not delete " + mEtagFile);
            }
        });
    }

    private static String read(File file) {
        // A missing file yields null, the same as a read error, so callers can't tell the two
        // apart.
        if (!file.exists()) {
            return null;
        }
        try {
            return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.error(e);
            return null;
        }
    }

    /** Writes through a temporary file, so a reader never sees half a file. */
    static void write(File file, String contents) {
        File parent = file.getParentFile();
        // Missing parent directories are created; if that fails nothing is written and the error
        // is only logged.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            Log.error("Could not create " + parent);
            return;
        }
        // The temp file sits beside the target, and the rename below then replaces the target in
        // one step.
        File temp = new File(file.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(temp)) {
            out.write(contents.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.error(e);
            return;
        }
        // A failed rename is only logged; callers get no result from the save.
        if (!temp.renameTo(file)) {
            Log.error("Could not write " + file);
        }
    }
}
