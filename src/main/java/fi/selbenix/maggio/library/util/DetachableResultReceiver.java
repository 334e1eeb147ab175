/*
 * Passes results delivered to an Android ResultReceiver on to a listener that is held only weakly,
 * so the receiver never keeps that listener alive. Results are dropped when no listener is set or
 * the last one has been garbage-collected.
 */
package fi.selbenix.maggio.library.util;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import java.lang.ref.WeakReference;

@SuppressLint("ParcelCreator")
public class DetachableResultReceiver extends ResultReceiver {
  public DetachableResultReceiver(Handler handler) {
    super(handler);
  }

  public interface Receiver {
    void onReceiveResult(int resultCode, Bundle resultData);
  }

  private WeakReference<Receiver> mRef;

  @Override
  public void onReceiveResult(int resultCode, Bundle resultData) {
    // mRef stays null until setReceiver is called; a result before that is dropped.
    if (mRef == null) {
      return;
    }
    Receiver receiver = mRef.get();
    if (receiver != null) {
      receiver.onReceiveResult(resultCode, resultData);
    }
  }

  public void setReceiver(Receiver receiver) {
    if (mRef != null) {
      mRef.clear();
    }

    // Each call replaces the previous listener; passing null detaches it, so later results are
    // ignored.
    mRef = new WeakReference<>(receiver);
  }
}
