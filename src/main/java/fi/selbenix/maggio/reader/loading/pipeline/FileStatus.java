package fi.selbenix.maggio.reader.loading.pipeline;

/**
 * The state of a source file that may still be growing while it downloads. Readers that reach
 * the end of the bytes written so far wait on this object; writers call notifyAll on it when more
 * bytes are readable.
 */
public class FileStatus {
    /** Full size of the file once downloaded, 0 while unknown. */
    public volatile long totalFileSize;
}
