package fi.selbenix.maggio.library.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

import fi.selbenix.common.StorageOption;
import fi.selbenix.editions.internal.service.LibrarySync;
import fi.selbenix.maggio.library.MaggioStandalone;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.billing.operations.IapRestorer;
import fi.selbenix.maggio.library.billing.operations.IapRestorerHolder;
import fi.selbenix.maggio.library.notifications.NotificationsManagerHolder;
import fi.selbenix.maggio.library.notifications.config.PushNotificationTopic;
import fi.selbenix.maggio.library.notifications.config.PushNotificationsConfiguration;
import fi.selbenix.maggio.library.preview.ui.AccountPickerActivity;
import fi.selbenix.maggio.library.service.AppConfigUpdater;

/**
 * Does what the settings page's controls ask for: storage location, restore, sign in / out,
 * account switch, push topics, consent, legal notices and debug info.
 */
public class SettingsPageInteractor {
    private final Activity mActivity;
    private final LibrarySync mLibrarySync;
    private final AppConfigUpdater mAppConfigUpdater;
    @Nullable
    private AlertDialog mDialog;

    public SettingsPageInteractor(@NonNull Activity activity, @NonNull LibrarySync librarySync, @NonNull AppConfigUpdater appConfigUpdater) {
        mActivity = activity;
        mLibrarySync = librarySync;
        mAppConfigUpdater = appConfigUpdater;
    }

    /**
     * Moving the issues to another storage restarts the app on the new location. A choice that is
     * already in use, or an external storage that is not there, changes nothing and is cancelled.
     */
    public void setStorageLocation(@NonNull UserProfile userProfile, @NonNull StorageOption option, @NonNull SettingsPageFragment.CancelCallback callback) {
        if (userProfile.storageLocation() == option
                || (option == StorageOption.EXTERNAL && StorageOption.sdCardFilesDir(mActivity) == null)) {
            callback.onCancel();
            return;
        }
        setStorageLocation(userProfile, option, mActivity);
    }

    /**
     * Stores the location and starts the app again from its launcher, so the catalog and downloads
     * are opened on the new storage.
     */
    public static void setStorageLocation(@NonNull UserProfile userProfile, @NonNull StorageOption option, @NonNull Activity activity) {
        userProfile.setStorageLocation(option);
        MaggioStandalone.INSTANCE.startResettingApp();
        final Intent launch = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        if (launch != null) {
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(launch);
        }
        activity.finish();
    }

    public void doRestorePurchases() {
        final IapRestorer restorer = IapRestorerHolder.INSTANCE.getIapRestorer();
        if (restorer != null) {
            restorer.restorePurchases();
        }
    }

    /**
     * Forgets the user's authorization, then refreshes the config and the issues for an anonymous
     * user.
     */
    public void doSignOut(@NonNull UserProfile userProfile) {
        userProfile.clearAuthorization();
        userProfile.setUserName(null);
        mAppConfigUpdater.updateAppConfig(success -> {
            mLibrarySync.syncIssues();
            return kotlin.Unit.INSTANCE;
        });
    }

    public void doSignIn() {
        ActivityHelpers.startSignInForResult(mActivity);
    }

    public void doSwitchAccounts() {
        mActivity.startActivity(new Intent(mActivity, AccountPickerActivity.class));
    }

    /**
     * The app's legal notices are the licences page of the app's own site, opened in the browser.
     */
    public void openLegalInformationActivity() {
        final String url = mActivity.getString(fi.kymensanomat.android.R.string.ui_legal_notices_url);
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (intent.resolveActivity(mActivity.getPackageManager()) != null) {
            mActivity.startActivity(intent);
        }
    }

    public void doShowPrivacyPolicy() {
        final Object presenter = PrivacyPolicyPresenterFactory.INSTANCE.getCurrentPresenter();
        if (presenter instanceof ModalPrivacyPolicyPresenter) {
            ((ModalPrivacyPolicyPresenter) presenter).show(() -> kotlin.Unit.INSTANCE);
        }
    }

    /**
     * A list of the named push topics; checking or unchecking one stores an override and updates
     * the registration.
     */
    public void doShowPushNotificationSettings() {
        final UserProfile userProfile = UserProfile.newInstance(mActivity);
        final PushNotificationsConfiguration configuration = userProfile.getPushNotificationsConfiguration();
        if (configuration == null) {
            return;
        }
        final Map<String, Boolean> overrides = userProfile.pushTopicEnableOverrides() != null
                ? new HashMap<>(userProfile.pushTopicEnableOverrides()) : new HashMap<>();
        final java.util.List<PushNotificationTopic> topics = new java.util.ArrayList<>();
        for (final PushNotificationTopic topic : configuration.getTopics()) {
            if (topic.getName() != null && topic.getId() != null) {
                topics.add(topic);
            }
        }
        final String[] names = new String[topics.size()];
        final boolean[] checked = new boolean[topics.size()];
        for (int i = 0; i < topics.size(); i++) {
            final PushNotificationTopic topic = topics.get(i);
            names[i] = topic.getName();
            final Boolean override = overrides.get(topic.getId());
            checked[i] = override != null ? override : topic.getDefaultEnabled();
        }
        mDialog = new AlertDialog.Builder(mActivity)
                .setMultiChoiceItems(names, checked, (dialog, which, isChecked) -> {
                    overrides.put(topics.get(which).getId(), isChecked);
                    userProfile.setPushTopicEnableOverrides(overrides);
                    NotificationsManagerHolder.INSTANCE.getNotificationsManager().updateRegistration();
                })
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Opens a mail to the developers with the app version and device, for alpha builds.
     */
    public void doSendDebugInfo() {
        String version = "";
        try {
            version = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionName;
        } catch (Exception ignored) {
            // the version stays empty
        }
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, "Debug info " + mActivity.getPackageName());
        intent.putExtra(Intent.EXTRA_TEXT, "Version: " + version + "\nDevice: " + Build.MANUFACTURER + " " + Build.MODEL
                + "\nAndroid: " + Build.VERSION.SDK_INT);
        if (intent.resolveActivity(mActivity.getPackageManager()) != null) {
            mActivity.startActivity(Intent.createChooser(intent, null));
        }
    }

    public void onDestroy() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        mDialog = null;
    }
}
