/*
 * Switches the app to another preview account. It records the account's server and app identifier
 * in static fields, clears cached issue, asset-pack and news data, and asks MaggioStandalone to
 * reset the app. It reports the outcome to one Listener from app-state changes and then
 * unregisters itself. Choosing the account already in use skips the reset and reports success at
 * once.
 */
package fi.selbenix.maggio.library.preview.util;

import android.content.Context;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.IOUtils;
import fi.selbenix.common.Log;
import fi.selbenix.editions.internal.io.AppdataNetworkingHolder;
import fi.selbenix.editions.internal.util.DataStorage;
import fi.selbenix.maggio.library.AppState;
import fi.selbenix.maggio.library.MaggioStandalone;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.assetpacks.AssetPackDownloader;
import fi.selbenix.maggio.library.io.AppConfigUpdate;
import fi.selbenix.maggio.library.io.model.AppConfig;
import fi.selbenix.maggio.library.preview.model.Account;
import fi.selbenix.maggio.library.util.MaggioPrivateApi;

import java.io.File;

public final class AuthorUtils implements MaggioStandalone.AppStateListener {
    private UserProfile mUserProfile;
    private Listener mListener;

    private final MaggioStandalone mMaggioStandalone = MaggioStandalone.INSTANCE;


    /**
     * Static, so once set these values remain readable by any code after the AuthorUtils instance
     * is gone.
     */
    public static String previewId;
    public static String richieAppId;

    public interface Listener {
        void onFinishLoadingConfiguration(boolean newAppConfig);
    }

    public AuthorUtils(UserProfile userProfile) {
        mUserProfile = userProfile;
        // Listening starts at construction and lasts until notifyListener removes this instance.
        mMaggioStandalone.addAppStateListener(this);
    }

    public static void cleanUp(Context applicationContext) {
        // Downloads are cancelled before the cached data they may write into is deleted.
        AppdataNetworkingHolder.INSTANCE.getAppdataNetworking().cancelAllDownloads();
        UserProfile userProfile = UserProfile.newInstance(applicationContext);
        AppConfigUpdate appConfigUpdate = AppConfigUpdate.INSTANCE;
        appConfigUpdate.cleanAppConfigWithoutNotifying();
        // Without a stored ETag, the next issues request cannot be answered as unchanged against
        // data that was just deleted.
        userProfile.issuesEtagStore.setEtag(null);
        IOUtils.deleteDirQuietly(DataStorage.issuesCacheDir(applicationContext, userProfile.storageLocation()));
        File assetPacksDirectory = AssetPackDownloader.assetPackRootFolder(applicationContext);
        File newsDir = DataStorage.maggioNewsDir(applicationContext, userProfile.storageLocation());
        Helpers.deleteDirectory(assetPacksDirectory);

        if (newsDir != null) {
            Helpers.deleteDirectory(newsDir);
        }
    }

    /**
     * Reports at most once per registration, because the instance is removed from MaggioStandalone
     * right after the call.
     */
    private void notifyListener(Boolean success) {
        if (mListener != null) {
            mListener.onFinishLoadingConfiguration(success);
        }

        mMaggioStandalone.removeAppStateListener(this);
    }

    @Override
    public void onAppStateChanged(AppState state, String errorMessage) {
        // Dispatches on the state's declaration order
        switch (state.ordinal()) {
            // Ordinals 0 to 2 are only logged and keep the listener registered for a later state.
            // Ordinal 3 reports failure and 4 reports success; any higher ordinal is ignored.
            case 0:
            case 1:
            case 2:
                Log.warn("Unexpected state: " + state);
                break;
            case 3:
                notifyListener(false);
                break;
            case 4:
                notifyListener(true);
                break;
        }
    }

    public void switchSelectedAccount(Context context, Account account, Listener listener) {
        mListener = listener;

        MaggioPrivateApi.invalidateInstance();

        AppConfig appConfig = mUserProfile.getAppConfig();
        // The same server means this config is already active, so success is reported without
        // clearing data or resetting. MaggioPrivateApi has still been invalidated above.
        if (appConfig != null && account.server.equals(appConfig.serverName)) {
            notifyListener(true);
        } else {
            // Set before cleanUp and the reset.
            previewId = account.server;
            richieAppId = account.richieAppId;
            mUserProfile.setString("preview.accountName", account.name);
            AuthorUtils.cleanUp(context);

            // The result comes back through onAppStateChanged rather than from this call.
            mMaggioStandalone.startResettingApp();
        }
    }
}
