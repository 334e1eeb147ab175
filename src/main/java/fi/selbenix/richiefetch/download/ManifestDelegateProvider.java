/*
 * Adapts a Delegate to the ManifestProvider interface by forwarding cancel and start, with the
 * caller's completion callback, directly to it, and adds no state or checks of its own.
 */
package fi.selbenix.richiefetch.download;

public class ManifestDelegateProvider implements ManifestProvider
{
    public interface Delegate
    {
        void cancel();
        void start(ManifestProvider.Completion completion);
    }

    private final Delegate mDelegate;

    public ManifestDelegateProvider(Delegate delegate)
    {
        mDelegate = delegate;
    }

    // ----------------------------- ManifestProvider

    @Override
    public void cancel()
    {
        mDelegate.cancel();
    }

    @Override
    public void start(Completion completion)
    {
        mDelegate.start(completion);
    }
}
