/*
 * A builder gathers the settings; execute checks them and starts one worker thread. The worker
 * stacks the stages as input streams: SourceStream, then ProcessingStream when a processor is set,
 * then a buffer that the extractor reads. The FileStatus object is the shared monitor.
 * SourceStream waits on it, and shutdown and the file's writers notify it. mShutdown and
 * mPipeFailed make sure only the first stage failure is reported, and they suppress the
 * extractor's completion report after a failure or shutdown.
 */
package fi.selbenix.maggio.reader.loading.pipeline;

import fi.selbenix.common.Log;
import fi.selbenix.common.extraction.Extractor;
import fi.selbenix.common.extraction.Untar;
import fi.selbenix.common.extraction.Unzip;
import fi.selbenix.maggio.reader.loading.DataProcessor;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import org.apache.commons.io.IOUtils;

/**
 * Streams an archive from a (possibly still downloading) source file through a DataProcessor
 * (e.g. a decryptor) into an extractor, on one worker thread. The archive format is taken from
 * its first bytes: zip, otherwise tar. A failure of the source or processing stage is reported
 * through the pipe listener; the extractor reports its own result through the extract listener.
 */
public class PipelineProcessor {

    /**
     * A stage of the pipeline.
     */
    public abstract static class AbstractPipe {
        /**
         * Carries the exception of the stage that failed.
         */
        public static class Result {
            public final Exception exception;

            public Result(Exception exception) {
                this.exception = exception;
            }
        }

        public interface OnPipeCallbacks {
            void onPipeError(AbstractPipe pipe, Result result);
        }

        /**
         * The builder's default, so stage failures go unreported unless a pipe listener is set.
         */
        public static class OnPipeCallbacksSupport implements OnPipeCallbacks {
            @Override
            public void onPipeError(AbstractPipe pipe, Result result) {
            }
        }

        private final String mName;

        /**
         * The name is the stage's toString, here "source" or "process".
         */
        AbstractPipe(String name) {
            mName = name;
        }

        @Override
        public String toString() {
            return mName;
        }
    }

    public static class PipelineBuilder {
        private DataProcessor mDataProcessor;
        private File mOutputDirectory;
        private File mSourceFile;
        /**
         * By default a private object that no writer notifies, so a waiting read just times out
         * and checks the file again.
         */
        private FileStatus mSourceFileStatus = new FileStatus();
        /**
         * 0 means unknown, in which case reads fall back to the FileStatus total size.
         */
        private long mExpectedLength;
        private long mMaxDataWaitMillis = 60 * 1000;
        private Extractor.Listener mExtractListener;
        private AbstractPipe.OnPipeCallbacks mPipeListener = new AbstractPipe.OnPipeCallbacksSupport();

        public PipelineBuilder withDataProcessor(DataProcessor dataProcessor) {
            mDataProcessor = dataProcessor;
            return this;
        }

        public PipelineBuilder withOutputDirectory(File outputDirectory) {
            mOutputDirectory = outputDirectory;
            return this;
        }

        public PipelineBuilder withSourceFile(File sourceFile) {
            mSourceFile = sourceFile;
            return this;
        }

        public PipelineBuilder withSourceFileStatus(FileStatus fileStatus) {
            mSourceFileStatus = fileStatus;
            return this;
        }

        public PipelineBuilder withSourceFileExpectedLength(long expectedLength) {
            mExpectedLength = expectedLength;
            return this;
        }

        public PipelineBuilder withSourceFileMaxDataWaitMillis(long millis) {
            mMaxDataWaitMillis = millis;
            return this;
        }

        public PipelineBuilder withExtractListener(Extractor.Listener listener) {
            mExtractListener = listener;
            return this;
        }

        public PipelineBuilder withPipeListener(AbstractPipe.OnPipeCallbacks listener) {
            mPipeListener = listener;
            return this;
        }

        /**
         * The thread is started before the processor is returned, so listener calls can arrive
         * from the worker before the caller holds the reference.
         */
        public PipelineProcessor execute() {
            if (mSourceFile == null || mOutputDirectory == null) {
                throw new IllegalStateException("Source file and output directory are required");
            }
            PipelineProcessor processor = new PipelineProcessor(this);
            processor.mThread.start();
            return processor;
        }
    }

    private final PipelineBuilder mConfig;
    private final Thread mThread;
    private volatile boolean mShutdown;
    private volatile boolean mPipeFailed;

    private PipelineProcessor(PipelineBuilder config) {
        mConfig = config;
        mThread = new Thread(this::run, "ArchivePipeline");
    }

    /**
     * Stops the pipeline: reads fail from now on and a waiting read wakes up.
     */
    public void shutdown(boolean interrupt) {
        // The flag is set before notifying, so a woken read sees it and fails. Shutdown also
        // silences both the pipe and the extract listeners.
        mShutdown = true;
        synchronized (mConfig.mSourceFileStatus) {
            mConfig.mSourceFileStatus.notifyAll();
        }
        if (interrupt) {
            mThread.interrupt();
        }
    }

    private void run() {
        InputStream source = new SourceStream();
        if (mConfig.mDataProcessor != null) {
            source = new ProcessingStream(source, mConfig.mDataProcessor);
        }
        // The buffer supports mark and reset, so the first four bytes can be peeked and then read
        // again by the extractor.
        BufferedInputStream input = new BufferedInputStream(source, 16 * 1024);
        Extractor extractor;
        try {
            input.mark(4);
            byte[] magic = new byte[4];
            int n = 0;
            // Loops because a read may return fewer bytes than asked; end of input stops it early.
            while (n < 4) {
                int r = input.read(magic, n, 4 - n);
                if (r < 0) {
                    break;
                }
                n += r;
            }
            input.reset();
            // Only the zip local header bytes 'P','K',3,4 choose Unzip. Anything else, including
            // input shorter than four bytes (for example n == 2), goes to Untar.
            boolean zip = n == 4 && magic[0] == 'P' && magic[1] == 'K' && magic[2] == 3 && magic[3] == 4;
            extractor = zip ? new Unzip() : new Untar();
        } catch (IOException e) {
            // The stage that failed has already reported it.
            IOUtils.closeQuietly(input);
            return;
        }
        final Extractor.Listener listener = mConfig.mExtractListener;
        extractor.setListener(new Extractor.Listener() {
            @Override
            public void onStart() {
                if (listener != null) listener.onStart();
            }

            @Override
            public void onExtractedFile(String relativeFilePath) {
                if (listener != null) listener.onExtractedFile(relativeFilePath);
            }

            @Override
            public boolean shouldExtractFile(String relativeFilePath, long originalSize) {
                // With no listener every entry is extracted.
                return listener == null || listener.shouldExtractFile(relativeFilePath, originalSize);
            }

            @Override
            public void onComplete(Extractor e, boolean success) {
                // A failed stage was reported through the pipe listener already.
                if (listener != null && !mPipeFailed && !mShutdown) listener.onComplete(e, success);
            }
        });
        // Extraction runs on this worker thread and pulls bytes through the whole stream stack.
        extractor.extract(input, mConfig.mOutputDirectory);
    }

    /**
     * Reports only the first failure, and none after shutdown. The result is always an IOException
     * to throw, wrapping others such as InterruptedException.
     */
    private IOException fail(AbstractPipe pipe, Exception e) {
        if (!mPipeFailed && !mShutdown) {
            mPipeFailed = true;
            mConfig.mPipeListener.onPipeError(pipe, new AbstractPipe.Result(e));
        }
        return (e instanceof IOException) ? (IOException) e : new IOException(e);
    }

    /**
     * Reads the source file as it grows, waiting (up to the max wait each time) for more bytes
     * until the expected length has been read.
     */
    private class SourceStream extends InputStream {
        private final AbstractPipe mPipe = new AbstractPipe("source") { };
        private RandomAccessFile mFile;
        /**
         * Offset of the next byte to read. The file is opened lazily, since it may not exist yet
         * when reading starts.
         */
        private long mPosition;

        @Override
        public int read() throws IOException {
            // The byte is masked so values 128 to 255 are not returned as negatives that would
            // look like end of stream.
            byte[] one = new byte[1];
            int n = read(one, 0, 1);
            return n < 0 ? -1 : (one[0] & 0xff);
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            // The explicit length wins; otherwise the FileStatus total is used. The value is read
            // once per call.
            long expected = mConfig.mExpectedLength > 0 ? mConfig.mExpectedLength : mConfig.mSourceFileStatus.totalFileSize;
            // The timeout covers the whole call, not each single wait.
            long waitStart = System.currentTimeMillis();
            try {
                while (true) {
                    if (mShutdown) {
                        throw new IOException("Pipeline shut down");
                    }
                    // Reaching the expected length is the normal end of the stream.
                    if (expected > 0 && mPosition >= expected) {
                        return -1;
                    }
                    if (mFile == null && mConfig.mSourceFile.exists()) {
                        mFile = new RandomAccessFile(mConfig.mSourceFile, "r");
                    }
                    long available = (mFile != null) ? mFile.length() - mPosition : 0;
                    if (available > 0) {
                        // The cast is safe because the value is at most the int length.
                        int toRead = (int) Math.min(length, available);
                        mFile.seek(mPosition);
                        int n = mFile.read(buffer, offset, toRead);
                        mPosition += n;
                        return n;
                    }
                    // With no known size, waiting could never end, so what is on disk is treated
                    // as the whole file.
                    if (expected <= 0) {
                        // Size unknown: what is on disk is the whole file.
                        return -1;
                    }
                    synchronized (mConfig.mSourceFileStatus) {
                        // Waits at most one second (less if the max wait is shorter), then checks
                        // again. A notifyAll from a writer or from shutdown ends the wait early.
                        mConfig.mSourceFileStatus.wait(Math.min(1000, mConfig.mMaxDataWaitMillis));
                    }
                    // Fails only if no new bytes came. For example, with the 60000 ms default, a
                    // stalled file is checked each second and fails after 60 s.
                    if ((mFile == null || mFile.length() == mPosition)
                            && System.currentTimeMillis() - waitStart >= mConfig.mMaxDataWaitMillis) {
                        throw new IOException("No data from source file within " + mConfig.mMaxDataWaitMillis + " ms");
                    }
                }
            } catch (IOException | InterruptedException e) {
                // The failure is reported through the pipe listener and rethrown. An interrupt
                // from shutdown(true) also ends here, but is not reported because mShutdown is
                // set.
                throw fail(mPipe, e);
            }
        }

        @Override
        public void close() throws IOException {
            if (mFile != null) {
                mFile.close();
            }
        }
    }

    /**
     * Runs the bytes through the DataProcessor; processFinal at the end of the input.
     */
    private class ProcessingStream extends InputStream {
        private final AbstractPipe mPipe = new AbstractPipe("process") { };
        private final InputStream mInput;
        private final DataProcessor mProcessor;
        /**
         * Input is pulled in 8 KB chunks.
         */
        private final byte[] mInBuffer = new byte[8192];
        /**
         * process returns a buffer together with the offset and length of its valid bytes, in
         * index 0 and 1 of this array.
         */
        private final int[] mRange = new int[2];
        private byte[] mOut;
        private int mOutOffset;
        private int mOutEnd;
        private boolean mFinished;

        ProcessingStream(InputStream input, DataProcessor processor) {
            mInput = input;
            mProcessor = processor;
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            int n = read(one, 0, 1);
            return n < 0 ? -1 : (one[0] & 0xff);
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            // Keeps refilling until output is available or the input is done; a chunk that yields
            // zero bytes just causes another read.
            while (mOut == null || mOutOffset >= mOutEnd) {
                if (mFinished) {
                    return -1;
                }
                int n = mInput.read(mInBuffer, 0, mInBuffer.length);
                if (n < 0) {
                    // processFinal is called exactly once, at the end of the input. Once its bytes
                    // are used up, later reads return -1.
                    mFinished = true;
                    mOut = mProcessor.processFinal();
                    if (mOut == null) {
                        throw fail(mPipe, new IOException("Processing the final block failed"));
                    }
                    mOutOffset = 0;
                    mOutEnd = mOut.length;
                } else {
                    mOut = mProcessor.process(mInBuffer, 0, n, mRange);
                    if (mOut == null) {
                        throw fail(mPipe, new IOException("Processing data failed"));
                    }
                    mOutOffset = mRange[0];
                    mOutEnd = mRange[0] + mRange[1];
                }
            }
            // Copies at most what the caller asked for; the rest stays for the next read.
            int count = Math.min(length, mOutEnd - mOutOffset);
            System.arraycopy(mOut, mOutOffset, buffer, offset, count);
            mOutOffset += count;
            return count;
        }

        @Override
        public void close() throws IOException {
            mInput.close();
        }
    }
}
