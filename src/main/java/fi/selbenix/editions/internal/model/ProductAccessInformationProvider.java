/*
 * Process-wide singleton that stores product access JSON in the default shared preferences and
 * keeps a lazily parsed ProductAccessInformation cached in memory. configure must be called with a
 * context before any getter or setter, because they all dereference the preferences. Each setter
 * writes the preferences, updates or clears the cache under the instance lock, and then posts a
 * notification to the registered listener on the main thread.
 */
package fi.selbenix.editions.internal.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

public enum ProductAccessInformationProvider {
    INSTANCE;

    public interface UpdateListener {
        void onProductAccessUpdated();
    }

    private static final String KEY_PREFIX = "fi.selbenix.editions.internal.model.ProductAccessInformationProvider.";
    private static final String KEY_PRODUCT_ACCESS = KEY_PREFIX + "PRODUCT_ACCESS";

    private SharedPreferences mPreferences;
    private UpdateListener mUpdateListener;
    private ProductAccessInformation mProductAccessInformation;

    /**
     * Only the first call binds preferences; later calls keep the preferences obtained from the
     * first context.
     */
    public void configure(final Context context) {
        if (mPreferences == null) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
    }

    /**
     * Returns the cache if it is set. Otherwise it parses the stored string, caches the result and
     * returns it, or returns null when nothing is stored. Stored data that fails validation makes
     * this call throw.
     */
    public ProductAccessInformation getProductAccessInformation() {
        synchronized (this) {
            if (mProductAccessInformation != null) {
                return mProductAccessInformation;
            }

            final String data = mPreferences.getString(KEY_PRODUCT_ACCESS, null);
            if (data == null) {
                return null;
            }

            mProductAccessInformation = new ProductAccessInformation(data);

            return mProductAccessInformation;
        }
    }

    /**
     * A null string removes the stored key. The cache is only cleared, not refilled, so the next
     * getter call parses the new data.
     */
    public void setProductAccessInformation(final String data) {
        if (data != null) {
            mPreferences.edit()
                .putString(KEY_PRODUCT_ACCESS, data)
                .apply();
        } else {
            mPreferences.edit()
                .remove(KEY_PRODUCT_ACCESS)
                .apply();
        }

        synchronized (this) {
            mProductAccessInformation = null;
        }

        postUpdate();
    }

    public void setProductAccessInformation(final ProductAccessInformation productAccessInformation) {
        final String productAccessJson = productAccessInformation.getJsonRepresentation();

        mPreferences.edit()
            .putString(KEY_PRODUCT_ACCESS, productAccessJson)
            .apply();

        synchronized (this) {
            mProductAccessInformation = productAccessInformation;
        }

        postUpdate();
    }

    public void setUpdateListener(final UpdateListener updateListener) {
        mUpdateListener = updateListener;
    }

    private void postUpdate() {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (mUpdateListener != null) {
                    mUpdateListener.onProductAccessUpdated();
                }
            }
        });
    }
}
