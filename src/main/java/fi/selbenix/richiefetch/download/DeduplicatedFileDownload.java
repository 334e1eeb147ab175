/*
 * Download handle whose work is supplied as callbacks, so many handles can front one shared
 * download. Start stores the listener and runs the start callback once, unless the handle is
 * already cancelled; cancel sets the flag and runs the cancel callback once, passing this handle.
 */
package fi.selbenix.richiefetch.download;

public class DeduplicatedFileDownload implements IFileDownload
{
    private final String mDestinationPath;
    private boolean mIsCancelled;
    public FileDownloadListener mListener;

    public DeduplicatedFileDownload(String pDestinationPath)
    {
        super();
        mDestinationPath = pDestinationPath;
    }

    @Override
    public void cancel()
    {
        // Set first, so a start after cancel returns without running the start callback.
        mIsCancelled = true;
        if (mCancelFunction != null)
        {
            mCancelFunction.invoke(this);
            mCancelFunction = null;
        }
    }

    public String destinationPath()
    {
        return mDestinationPath;
    }

    public boolean isCancelled()
    {
        return mIsCancelled;
    }

    private StartFunction mStartFunction;

    public void setStartFunction(StartFunction function)
    {
        mStartFunction = function;
    }

    private CancelFunction mCancelFunction;

    public void setCancelFunction(CancelFunction function)
    {
        mCancelFunction = function;
    }

    @Override
    public void start(FileDownloadListener pListener)
    {
        if (mIsCancelled)
        {
            return;
        }
        mListener = pListener;

        if (mStartFunction != null)
        {
            mStartFunction.invoke(pListener);
            // Cleared after one call, so a repeated start only replaces the stored listener.
            mStartFunction = null;
        }
    }

    @FunctionalInterface
    public interface StartFunction
    {
        void invoke(FileDownloadListener listener);
    }

    @FunctionalInterface
    public interface CancelFunction
    {
        void invoke(DeduplicatedFileDownload download);
    }
}
