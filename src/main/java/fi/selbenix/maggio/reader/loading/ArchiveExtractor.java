/*
 * Runs a resumable extraction of an archive into a directory, recording each extracted relative
 * path and a finished flag in a JSON state file in that directory. startExtracting loads that
 * state and replays every recorded path to the listener, then reports success at once or builds a
 * PipelineProcessor that calls back into mExtractorListener and mStageListener. Those callbacks
 * run off the main thread, save state after each file, and post listener calls through a Handler
 * bound to the constructing thread's Looper. setListener and setSourceFileSize should come before
 * startExtracting, because the pipeline reads the size when it is built. cancel sets a volatile
 * flag that every posted callback checks before calling the listener.
 */
package fi.selbenix.maggio.reader.loading;

import android.os.Handler;

import androidx.core.util.AtomicFile;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;
import fi.selbenix.common.extraction.Extractor;
import fi.selbenix.maggio.reader.loading.pipeline.FileStatus;
import fi.selbenix.maggio.reader.loading.pipeline.PipelineProcessor;
import fi.selbenix.maggio.reader.util.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArchiveExtractor {
    private static String KEY_FINISHED = "finished";
    private static String KEY_EXTRACTED_PATHS = "extracted_paths";
    /**
     * Shared with the pipeline as its source-file status: it carries the expected total size and
     * is the monitor that noteBytesAreReadableFromSourceFile notifies.
     */
    private final FileStatus mInputFileStatus = new FileStatus();
    private PipelineProcessor mArchiveProcessor;
    private Listener mListener;
    /**
     * Relative paths already written, in extraction order; it is filled from the state file and
     * extended by onExtractedFile, and saveExtractionState writes it back.
     */
    private ArrayList<String> mExtractedFiles;
    private boolean mFinished;
    private Extractor.Listener mExtractorListener = new Extractor.Listener() {
        public void onExtractedFile(String relativeFilePath) {
            Log.debug("onExtractedFile: " + relativeFilePath);

            // State is saved before the listener is told, so a path the listener has seen is
            // already on disk for a later startExtracting to skip.
            mExtractedFiles.add(relativeFilePath);
            saveExtractionState();
            notifyListenerExtractedFile(relativeFilePath);
        }

        // Returns false only for a recorded path whose file exists with exactly the archive's
        // size: recorded "a/p1.jpg" with 1000 bytes on disk and 1000 in the archive is skipped,
        // while 800 on disk gets a warning and is extracted again.
        public boolean shouldExtractFile(String relativeFilePath, long fullFileSize) {
            boolean result = true;
            if (mExtractedFiles.contains(relativeFilePath)) {
                File file = new File(mExtractionDirectory, relativeFilePath);
                if (file.exists()) {
                    if (file.length() == fullFileSize) {
                        result = false;
                    }
                    else {
                        Log.warn("File '" + relativeFilePath +
                            "' is on disk but sizes don't match: on disk :" + file.length() +
                            ", in archive " + fullFileSize + ".");
                    }
                }
                else {
                    Log.error("File '" + relativeFilePath + "' is in mExtractedFiles but can't be found on disk.");
                }
            }

            return result;
        }

        public void onComplete(Extractor extractor, boolean success) {
            Log.debug("extraction completed, success: " + success);

            // Completion after cancel is dropped so neither success nor failure reaches the
            // listener.
            if (!mCancelled) {
                if (success) {
                    extractionSucceeded();
                }
                else {
                    Log.error("Extraction failed");
                    failedWithError(null);
                }
            }
        }
    };
    private File mExtractionDirectory;
    private volatile boolean mCancelled;
    private PipelineProcessor.AbstractPipe.OnPipeCallbacks mStageListener =
        new PipelineProcessor.AbstractPipe.OnPipeCallbacksSupport() {
            @Override
            public void onPipeError(PipelineProcessor.AbstractPipe pipe, PipelineProcessor.AbstractPipe.Result result) {
                Log.error(String.format("archive pipeline stage has failed, stage: %s, result: %s", pipe, result.exception));
                // Any pipeline stage failure is reported the same way as a failed extraction, with
                // the stage's exception wrapped.
                failedWithError(new Exception(result.exception));
            }
        };
    private Handler mCallbackHandler;

    public ArchiveExtractor() {
        mExtractedFiles = new ArrayList<>();
        // new Handler() binds to the current thread's Looper, so the constructor must run on a
        // thread that has one, and all listener calls arrive on that thread.
        mCallbackHandler = new Handler();
    }

    private String extractionStateFilePath() {
        return mExtractionDirectory + File.separator + "_ExtractionState.json";
    }

    private void extractionSucceeded() {
        Assertions.assertNotMainThread();

        // The flag is set before saving so the written state marks extraction complete and a later
        // startExtracting reports success without running the pipeline.
        mFinished = true;

        saveExtractionState();
        notifyListenerSucceeded();
    }

    private void failedWithError(final Exception exception) {
        if (mArchiveProcessor != null) {
            // The pipeline is shut down even after cancel, so a failure always stops remaining
            // work.
            mArchiveProcessor.shutdown(true);
        }

        if (mCancelled) {
            return;
        }

        // Only the in-memory list is cleared; the state file keeps its last saved contents because
        // nothing is written here.
        mExtractedFiles.clear();
        notifyListenerExtractionFailed(exception);
    }

    private void loadExtractionState() {
        String archiveStateFilePath = extractionStateFilePath();
        FileInputStream inputStream = null;

        try {
            inputStream = new FileInputStream(archiveStateFilePath);
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            inputStream.close();
            String jsonString = new String(buffer);

            JSONObject json = new JSONObject(jsonString);
            Log.debug("loaded existing extraction state from path: " + archiveStateFilePath);

            // getBoolean and getJSONArray throw JSONException when a key is absent, which is
            // caught below and leaves whatever was added so far.
            mFinished = json.getBoolean(KEY_FINISHED);
            JSONArray files = json.getJSONArray(KEY_EXTRACTED_PATHS);

            for (int i = 0; i < files.length(); i++) {
                String file = files.getString(i);
                mExtractedFiles.add(file);
            }
        }
        catch (FileNotFoundException exception) {
            // A missing state file is the normal first-run case and leaves mFinished and
            // mExtractedFiles unchanged.
            Log.debug("file not found: " + archiveStateFilePath);
        }
        catch (IOException exception) {
            Log.error("Failed reading extraction state file", exception);
        }
        catch (JSONException exception) {
            Log.error("Failed parsing extraction state JSON", exception);
        }
        finally {
            IOUtils.closeSilently(inputStream);
        }
    }

    private void notifyListenerExtractedFile(final String relativeFilePath) {
        mCallbackHandler.post(new Runnable() {
            public void run() {
                if (mCancelled) {
                    return;
                }
                mListener.onExtractedFile(ArchiveExtractor.this, relativeFilePath);
            }
        });
    }

    private void notifyListenerExtractionFailed(final Exception exception) {
        mCallbackHandler.post(new Runnable() {
            public void run() {
                if (mCancelled) {
                    return;
                }
                mListener.onExtractionFailed(ArchiveExtractor.this, exception);
            }
        });
    }

    private void notifyListenerSucceeded() {
        // Checked both before posting and when the runnable runs, because cancel can happen
        // between the two.
        if (mCancelled) {
            return;
        }
        mCallbackHandler.post(new Runnable() {
            public void run() {
                if (mCancelled) {
                    return;
                }

                Log.debug("Extraction complete");
                mListener.onExtractionSucceeded(ArchiveExtractor.this);
            }
        });
    }

    private void saveExtractionState() {
        Assertions.assertNotMainThread();

        String stateJSONString = null;
        try {
            JSONObject stateJSONObj = new JSONObject();
            stateJSONObj.put(KEY_FINISHED, mFinished);
            JSONArray extractedFileArray = new JSONArray();
            for (String relativeFilePath : mExtractedFiles) {
                extractedFileArray.put(relativeFilePath);
            }
            stateJSONObj.put(KEY_EXTRACTED_PATHS, extractedFileArray);

            stateJSONString = stateJSONObj.toString();
        }
        catch (JSONException exception) {
            Log.error("Failed creating extraction state JSON", exception);
            return;
        }

        String stateStoragePath = extractionStateFilePath();

        // AtomicFile keeps the previous file until finishWrite succeeds, so an interrupted write
        // does not leave a truncated state for loadExtractionState.
        AtomicFile atomicFile = new AtomicFile(new File(stateStoragePath));
        FileOutputStream stream = null;
        try {
            stream = atomicFile.startWrite();
            stream.write(stateJSONString.getBytes());
            atomicFile.finishWrite(stream);
        }
        catch (IOException e) {
            Log.error("Failed saving extraction state to disk", e);
            IOUtils.failSilently(atomicFile, stream);
        }
    }

    public void cancel() {
        Log.debug("canceling archive extraction");
        mCancelled = true;
        if (mArchiveProcessor != null) {
            mArchiveProcessor.shutdown(true);
        }
    }

    public void noteBytesAreReadableFromSourceFile() {
        // Wakes any thread waiting on the shared status object so the pipeline can read bytes
        // newly appended to the source file.
        synchronized (mInputFileStatus) {
            mInputFileStatus.notifyAll();
        }
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void setSourceFileSize(long byteCount) {
        // The size must be positive and may be set again only with the same value: 5000 then 5000
        // is accepted, 5000 then 6000 throws.
        if (byteCount <= 0) {
            throw new IllegalArgumentException("File size must be positive");
        }

        if (mInputFileStatus.totalFileSize > 0 && mInputFileStatus.totalFileSize != byteCount) {
            throw new IllegalStateException("Source file size cannot be changed after being set");
        }

        mInputFileStatus.totalFileSize = byteCount;
    }

    public void startExtracting(
        File sourceFile, File extractionDirectory, DataProcessor dataProcessor) {
        Log.debug(String.format(Locale.US,
            "startExtractingFile: sourceFile: %s, extractionDirectory: %s, " +
            "bytes on disk: %d, download size: %d",
            sourceFile, extractionDirectory, sourceFile.length(), mInputFileStatus.totalFileSize));

        mExtractionDirectory = extractionDirectory;

        // Must follow the assignment above, because the state file path is derived from
        // mExtractionDirectory.
        loadExtractionState();

        // Replays earlier progress so a new listener learns about files extracted in a previous
        // run before any new ones.
        for (String file : mExtractedFiles) {
            notifyListenerExtractedFile(file);
        }

        if (mFinished) {
            Log.debug("extraction fully completed from previous extraction");

            notifyListenerSucceeded();
            return;
        }

        try {
            // The pipeline waits up to 60 seconds for more source data and reports extraction
            // through mExtractorListener and stage errors through mStageListener.
            mArchiveProcessor = new PipelineProcessor.PipelineBuilder()
                .withDataProcessor(dataProcessor)
                .withOutputDirectory(extractionDirectory)
                .withSourceFile(sourceFile)
                .withSourceFileStatus(mInputFileStatus)
                .withSourceFileExpectedLength(mInputFileStatus.totalFileSize)
                .withSourceFileMaxDataWaitMillis(60 * 1000)
                .withExtractListener(mExtractorListener)
                .withPipeListener(mStageListener)
                .execute();
        }
        catch (Exception e) {
            Log.error("unexpected error while starting archive pipeline", e);
            failedWithError(new Exception(e));
        }
    }

    /**
     * Calls are posted to the constructing thread's Handler and suppressed once cancel has been
     * called.
     */
    public interface Listener {
        void onExtractedFile(ArchiveExtractor extractor, String relativeFilePath);

        void onExtractionFailed(ArchiveExtractor extractor, Exception exception);

        void onExtractionSucceeded(ArchiveExtractor extractor);
    }
}
