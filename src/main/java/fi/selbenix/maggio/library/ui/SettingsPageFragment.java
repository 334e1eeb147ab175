/*
 * Builds and runs a settings screen whose cards (purchases, sign-in, account, push notifications,
 * zoom, offline download, data storage, privacy consent, alpha tools and app version) are shown,
 * hidden and labelled from the user profile and its app config. The fragment inflates the layout,
 * localizes the static labels through a LocaleContext and hands the view to a nested Controller.
 * The Controller wires click and toggle listeners and passes actions to a SettingsPageInteractor.
 * Controller.configureSubviews is the single rebuild path: it runs once at construction and again
 * on each app-config update, username preference change or data-storage callback. The data-storage
 * card is filled by a chain that moves between a shared single-thread file-system executor, which
 * does the storage lookups and free-space reads, and the main-thread executor, which does the view
 * updates.
 */
package fi.selbenix.maggio.library.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import fi.kymensanomat.android.R;
import fi.selbenix.common.AlphaBuildSettings;
import fi.selbenix.common.Log;
import fi.selbenix.common.StorageOption;
import fi.selbenix.common.UiThreadExecutor;
import fi.selbenix.editions.internal.model.PublisherData;
import fi.selbenix.editions.internal.service.LibrarySync;
import fi.selbenix.editions.internal.service.LibrarySyncHolder;
import fi.selbenix.editions.internal.util.LocaleContext;
import fi.selbenix.editions.internal.util.LocaleContextHolder;
import fi.selbenix.maggio.library.LibraryDeployment;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.io.model.AppConfig;
import fi.selbenix.maggio.library.io.model.SettingsViewConfiguration;
import fi.selbenix.maggio.library.io.model.SettingsViewGroup;
import fi.selbenix.maggio.library.news.NewsFeedProviderFactory;
import fi.selbenix.maggio.library.news.NewsFeedProviderFactoryHolder;
import fi.selbenix.maggio.library.news.model.NewsOfflineDownloadMode;
import fi.selbenix.maggio.library.notifications.config.PushNotificationTopic;
import fi.selbenix.maggio.library.notifications.config.PushNotificationsConfiguration;
import fi.selbenix.maggio.library.preview.model.Account;
import fi.selbenix.maggio.library.service.AppConfigUpdater;
import fi.selbenix.maggio.library.service.AppConfigUpdaterHolder;
import fi.selbenix.maggio.library.ui.config.ColorConfiguration;
import fi.selbenix.maggio.library.ui.config.UiConfiguration;
import fi.selbenix.maggio.library.ui.view.MultiToggle;
import fi.selbenix.maggio.library.util.UiStringHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONException;

/**
 * Implements ScrollableFragment so a host can scroll the page back to the top through resetScroll.
 */
public class SettingsPageFragment extends Fragment implements ScrollableFragment {

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // SettingsPageFragment -- Typedefs

    public interface CancelCallback {
        /**
         * The storage-selection flow calls this; the Controller passes its own refresh here, so
         * each call rebuilds the page from the stored state.
         */
        void onCancel();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // SettingsPageFragment -- Creation

    @NonNull
    public static SettingsPageFragment newInstance() {
        return new SettingsPageFragment();
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // SettingsPageFragment -- Members

    private UserProfile mUserProfile;
    /**
     * Created in onCreateView, so it stays null until a view exists; onDestroy checks for that.
     */
    private Controller mController;
    /**
     * Holds the inflated root view itself, cast in onCreateView, so the layout root must be a
     * NestedScrollView.
     */
    private NestedScrollView mScrollView;
    /**
     * Resolved once when the fragment object is created, then shared with the Controller for all
     * label lookups.
     */
    private final LocaleContext mLocaleContext = LocaleContextHolder.INSTANCE.getLocaleContext();


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // SettingsPageFragment -- Properties

    @NonNull
    static String formattedFreeSpaceInGigabytes(@NonNull File file) {
        // getFreeSpace returns bytes, and dividing by 1024 three times gives binary gigabytes; for
        // example, 5368709120 bytes becomes 5.0, which is formatted as "5.00".
        double gb = file.getFreeSpace() / 1024.0 / 1024.0 / 1024.0;
        // Locale.US fixes the decimal separator to a dot whatever the device locale is, and there
        // are always two decimals, so zero free space yields "0.00".
        return String.format(Locale.US, "%.2f", gb);
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // SettingsPageFragment -- Public methods

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        // attachToRoot is false because the fragment manager adds the returned view itself.
        View view = inflater.inflate(R.layout.m_fragment_settings_page, container, false);

        // A new profile is made for each created view and is shared by translate and the
        // Controller.
        mUserProfile = UserProfile.newInstance(getActivity());
        mController = new Controller(
                view,
                getActivity(),
                mLocaleContext,
                mUserProfile,
                LibrarySyncHolder.INSTANCE.librarySync(),
                AppConfigUpdaterHolder.INSTANCE.appConfigUpdater(),
                inflater
        );

        // Must run after mUserProfile is assigned, because the sign-in title depends on it.
        translate(view);
        mScrollView = (NestedScrollView) view;
        return view;
    }

    /**
     * The Controller is null here if the view was never created.
     */
    @Override
    public void onDestroy() {
        if (mController != null) {
            // Lets the interactor release what it holds before the fragment itself is torn down.
            mController.onDestroy();
        }

        super.onDestroy();
    }

    @Override
    public void resetScroll() {
        if (mScrollView != null) {
            // Scrolling by the negated current offsets lands at (0, 0), and 250 is the animation
            // duration in milliseconds; for example, at scrollY 800 the view scrolls by -800.
            mScrollView.smoothScrollBy(0 - mScrollView.getScrollX(), 0 - mScrollView.getScrollY(), 250);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Only the change to visible is reported; becoming hidden records nothing.
        if (isVisibleToUser) {
            SettingsPageAnalyticsHelper.onUserOpenedSettings();
        }
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // SettingsPageFragment -- Private behavior

    private void translate(@NonNull View view) {
        // Sets only the fixed labels that do not depend on app config; the Controller labels the
        // config-driven cards later.
        TextView textView;

        // Purchases card
        textView = view.findViewById(R.id.purchases_title);
        textView.setText(mLocaleContext.getString(R.string.ui_purchases_card_title));

        Button button = view.findViewById(R.id.restore_button);
        button.setText(mLocaleContext.getString(R.string.ui_restore_button_title));

        // Sign in card
        textView = view.findViewById(R.id.sign_in_title);
        // Without a profile, the sign-in title keeps its layout text.
        if (mUserProfile != null) {
            textView.setText(UiStringHelper.getSignInTitle(mLocaleContext, mUserProfile));
        }

        button = view.findViewById(R.id.sign_in_button);
        button.setText(mLocaleContext.getString(R.string.ui_sign_in_button_title));

        button = view.findViewById(R.id.switch_account_button);
        button.setText(mLocaleContext.getString(R.string.ui_switch_organizations_button_title));

        button = view.findViewById(R.id.sign_out_button);
        button.setText(mLocaleContext.getString(R.string.ui_sign_out_button_title));

        // Push notification card
        textView = view.findViewById(R.id.push_notification_settings_title);
        textView.setText(mLocaleContext.getString(R.string.ui_push_notifications_title));

        button = view.findViewById(R.id.push_notification_settings_button);
        button.setText(mLocaleContext.getString(R.string.ui_manage_push_notifications));

        // Zoom level card
        textView = view.findViewById(R.id.zoom_level_title);
        textView.setText(mLocaleContext.getString(R.string.ui_zoom_level));

        textView = view.findViewById(R.id.zoom_level_description);
        textView.setText(mLocaleContext.getString(R.string.ui_zoom_level_description));

        // Offline download mode card
        textView = view.findViewById(R.id.offline_download_mode_title);
        textView.setText(mLocaleContext.getString(R.string.ui_offline_download_mode));

        textView = view.findViewById(R.id.offline_download_mode_description);
        textView.setText(mLocaleContext.getString(R.string.ui_offline_download_mode_description));

        // Data storage card
        textView = view.findViewById(R.id.data_storage_title);
        textView.setText(mLocaleContext.getString(R.string.ui_data_storage_title));
    }


    /**
     * Owns the settings views after inflation. It checks that each required card exists, sends
     * button clicks to the interactor and toggle selections to the profile, and rebuilds card
     * visibility whenever profile data changes.
     */
    public static class Controller implements
            View.OnClickListener,
            UserProfile.AppConfigListener,
            SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * Zoom constants are MultiToggle indices, in the order the zoom buttons are added in
         * configureSubviews; they map to zoom factors 1, 1.5 and 2.
         */
        private static final int ZOOM_LEVEL_DEFAULT = 0;
        private static final int ZOOM_LEVEL_LARGE = 1;
        private static final int ZOOM_LEVEL_DOUBLE = 2;

        /**
         * Storage toggle indices, matching the internal-then-external order of its buttons.
         */
        private static final int DATA_STORAGE_INTERNAL = 0;
        private static final int DATA_STORAGE_EXTERNAL = 1;

        /**
         * Offline mode toggle indices, in the button order never, wifi, always.
         */
        private static final int OFFLINE_DOWNLOAD_MODE_NEVER = 0;
        private static final int OFFLINE_DOWNLOAD_MODE_WIFI = 1;
        private static final int OFFLINE_DOWNLOAD_MODE_ALWAYS = 2;

        /**
         * Both executors are public and reassignable. Every view update goes through
         * mMainThreadExecutor, and every storage lookup and free-space read goes through
         * mFileSystemExecutor, a single thread shared by all controllers.
         */
        private static final Executor FILE_SYSTEM_EXECUTOR = Executors.newSingleThreadExecutor();

        public Executor mMainThreadExecutor = UiThreadExecutor.INSTANCE;
        public Executor mFileSystemExecutor = FILE_SYSTEM_EXECUTOR;

        private final UserProfile mUserProfile;
        private final SettingsPageInteractor mSettingsPageInteractor;
        private final LocaleContext mLocaleContext;
        private final View mPurchasesCardView;
        private final View mSignInCardView;
        private final View mAccountCardView;
        private final View mZoomLevelSelectionCardView;
        private final View mOfflineDownloadMode;
        private final View mDataStorageSelectionCardView;
        private final View mPushNotificationsCardView;
        private final View mPrivacyPolicyConsentCardView;
        private final View mAlphaSettingsCardView;
        /**
         * Holds every touchable found in the root view at construction, including those inside
         * toggle cards that got no click listener; configureSubviews styles the Button entries on
         * each rebuild.
         */
        private final List<View> mButtons;
        /**
         * The activity, kept for the account-count check and the data-storage lookups.
         */
        private final Context mContext;

        public Controller(
                @NonNull final View view,
                @NonNull final Activity activity,
                @NonNull LocaleContext localeContext,
                @NonNull UserProfile userProfile,
                @NonNull LibrarySync librarySync,
                @NonNull AppConfigUpdater appConfigUpdater,
                @NonNull LayoutInflater layoutInflater
        ) {
            // The explicit check covers only view and activity; the other arguments carry @NonNull
            // annotations.
            if (view == null || activity == null) {
                throw new IllegalArgumentException("no parameters can be null");
            }

            mSettingsPageInteractor = new SettingsPageInteractor(activity, librarySync, appConfigUpdater);

            mUserProfile = userProfile;
            mLocaleContext = localeContext;

            // Collects the touchables of cards whose controls are MultiToggles with their own
            // selection listeners, so that getFilteredButtons does not also attach the generic
            // click listener to them.
            final List<View> ignoredView = new ArrayList<>();

            // Each required card is looked up by id. A missing card makes construction fail at
            // once with IllegalStateException, instead of failing later inside configureSubviews.
            View card = view.findViewById(R.id.purchases_card_view);
            if (card == null) {
                throw new IllegalStateException("purchasesCardView cannot be null");
            }
            mPurchasesCardView = card;

            card = view.findViewById(R.id.sign_in_card_view);
            if (card == null) {
                throw new IllegalStateException("signInCardView cannot be null");
            }
            mSignInCardView = card;

            card = view.findViewById(R.id.account_card_view);
            if (card == null) {
                throw new IllegalStateException("accountCardView cannot be null");
            }
            mAccountCardView = card;

            card = view.findViewById(R.id.zoom_level_selection);
            if (card == null) {
                throw new IllegalStateException("zoomLevelSelectionCard cannot be null");
            }
            mZoomLevelSelectionCardView = card;
            ignoredView.addAll(mZoomLevelSelectionCardView.getTouchables());

            card = view.findViewById(R.id.offline_download_mode);
            if (card == null) {
                throw new IllegalStateException("offlineDownloadMode cannot be null");
            }
            mOfflineDownloadMode = card;
            ignoredView.addAll(mOfflineDownloadMode.getTouchables());

            final UserProfile profile = userProfile;
            final SettingsViewConfiguration settingsViewConfiguration = profile.getSettingsViewConfiguration();
            // Extra groups are optional; when there is no configuration or the group array is
            // null, nothing is inserted.
            if (settingsViewConfiguration != null) {
                final SettingsViewGroup[] groups = settingsViewConfiguration.getExtraGroups();
                if (groups != null) {
                    final ViewGroup containerView = view.findViewById(R.id.settings_card_container);
                    // Groups are inserted into the container right after the zoom card; for
                    // example, if the zoom card is child 3, the first group goes to index 4. They
                    // are added before getFilteredButtons walks the tree, and their touchables go
                    // into ignoredView so the controller's click listener is not attached to them.
                    final List<View> groupViews = SettingsExtraGroupsConfigurator.configureExtraGroups(groups, containerView, containerView.indexOfChild(mZoomLevelSelectionCardView) + 1, layoutInflater);

                    for (View groupView : groupViews) {
                        ignoredView.addAll(groupView.getTouchables());
                    }
                }
            }

            card = view.findViewById(R.id.data_storage_selection);
            if (card == null) {
                throw new IllegalStateException("dataStorageSelectionCard cannot be null");
            }
            mDataStorageSelectionCardView = card;
            ignoredView.addAll(mDataStorageSelectionCardView.getTouchables());

            card = view.findViewById(R.id.push_notification_settings_button_card);
            if (card == null) {
                throw new IllegalStateException("pushNotificationSettingsCardView cannot be null");
            }
            mPushNotificationsCardView = card;

            card = view.findViewById(R.id.settings_privacy_policy_consent_container);
            if (card == null) {
                throw new IllegalStateException("privacyPolicyConsentContainer cannot be null");
            }
            mPrivacyPolicyConsentCardView = card;
            card = view.findViewById(R.id.settings_alpha_build_utils_container);
            if (card == null) {
                throw new IllegalStateException("alphaSettingsContainer cannot be null");
            }
            mAlphaSettingsCardView = card;

            // The version text view also serves as the legal-notices entry; onClick opens legal
            // information for this id.
            TextView appVersionTextView = view.findViewById(R.id.app_version_text_view);
            if (appVersionTextView == null) {
                throw new IllegalStateException("appVersionTextView cannot be null");
            }

            // If the package lookup fails, the error is only logged and the text view keeps its
            // layout text.
            try {
                String versionName = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0)
                    .versionName;          // Append short commit hash

                // The literal is non-empty and exactly four characters long, so buildInfo always
                // comes out as "(HEAD)".
                final String buildInfo = TextUtils.isEmpty("HEAD") ? "" :
                    "(" + "HEAD".substring(0, 4) + ")";
                String seeLegalNoticesText = mLocaleContext.getString(R.string.ui_legal_notices);
                SpannableString spannableString = new SpannableString(
                    "Version " + versionName + " " + buildInfo + "\n" + seeLegalNoticesText);
                // The span starts one character before the legal text, so it also covers the
                // newline before it. For example, with a 13-character legal text in a 40-character
                // string, the span runs from 26 to 40, which underlines the newline plus all 13
                // characters.
                spannableString.setSpan(
                    new UnderlineSpan(),
                    spannableString.length() - seeLegalNoticesText.length() - 1,
                    spannableString.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                );
                appVersionTextView.setText(spannableString);
            } catch (PackageManager.NameNotFoundException nnfe) {
                Log.error(nnfe);
            }

            // Runs after the extra groups are inserted and ignoredView is complete, so every
            // touchable that exists now is either ignored or given this controller as its click
            // listener.
            mButtons = getFilteredButtons(this, view, ignoredView);
            // Must be assigned before configureSubviews, which passes mContext on to the
            // data-storage and account-count steps.
            mContext = activity;
            // The first full build of the cards happens here, before the two listeners below are
            // registered.
            configureSubviews();

            // Registered last, after the first rebuild; this callback and the preference callback
            // below both call refresh.
            mUserProfile.addAppConfigListener(this);
            // Android's SharedPreferences keeps only a weak reference to listeners, so this
            // registration lasts as long as the fragment's mController field keeps the controller
            // alive.
            PreferenceManager.getDefaultSharedPreferences(activity).registerOnSharedPreferenceChangeListener(this);
        }


        /**
         * Passes the instance fields to the overload that takes parameters; both the constructor
         * and refresh come through here.
         */
        private void configureSubviews() {
            configureSubviews(
                    this,
                    mAccountCardView,
                    mButtons,
                    mContext,
                    mDataStorageSelectionCardView,
                    mLocaleContext,
                    mPurchasesCardView,
                    mSettingsPageInteractor,
                    mSignInCardView,
                    mPushNotificationsCardView,
                    mUserProfile,
                    mZoomLevelSelectionCardView,
                    mPrivacyPolicyConsentCardView,
                    mOfflineDownloadMode,
                    mAlphaSettingsCardView
            );
        }

        @NonNull
        private static List<View> getFilteredButtons(@NonNull final Controller controller, @NonNull final View view, @NonNull final List<View> ignoredView) {
            // getTouchables collects only views that are visible at that moment, so buttons in
            // cards hidden at construction time are not in this list.
            List<View> filteredButtons = view.getTouchables();

            for (View viewToInspect : filteredButtons) {
                // List.contains uses equals, which for views is identity, so only the exact
                // instances that were collected are skipped.
                if (!ignoredView.contains(viewToInspect)) {
                    viewToInspect.setOnClickListener(controller);
                }
            }

            // Returned unfiltered, so the ignored views stay in the list even though they got no
            // listener.
            return filteredButtons;
        }

        /**
         * A topic with a null name counts as not shown to the user. The card appears once any
         * topic has a name, and an empty topic array gives false.
         */
        private static boolean hasUserVisibleTopics(final @NonNull PushNotificationsConfiguration configuration) {
            PushNotificationTopic[] topics = configuration.getTopics();
            for (PushNotificationTopic topic : topics) {
                if (topic.getName() != null) {
                    return true;
                }
            }
            return false;
        }

        private void queueDataStorageConfiguration(
                @NonNull final Context context,
                @NonNull final View dataStorageSelectionCardView,
                @NonNull final LocaleContext localeContext,
                @NonNull final Controller controller,
                @NonNull final UserProfile userProfile,
                @NonNull final SettingsPageInteractor interactor) {
            // Runs on the file-system executor, because configureSubviews queues this method
            // there, which keeps the SD-card directory lookup off the main thread.
            final File sdCardFilesDir = StorageOption.sdCardFilesDir(context);
            // The found directory, possibly null, crosses to the main thread, where all the view
            // changes happen.
            mMainThreadExecutor.execute(() -> {
                configureDataStorageToggleOnMainThread(sdCardFilesDir, dataStorageSelectionCardView, localeContext, controller, userProfile, interactor, context);
            });
        }

        /**
         * Ids other than DATA_STORAGE_INTERNAL and DATA_STORAGE_EXTERNAL do nothing. The callback
         * is handed on to the interactor together with the chosen option.
         */
        public static void onDataStorageSelected(@NonNull final SettingsPageInteractor interactor, @NonNull final UserProfile userProfile, @NonNull final CancelCallback callback, int id) {
            switch (id) {
                case DATA_STORAGE_INTERNAL:
                    interactor.setStorageLocation(userProfile, StorageOption.INTERNAL, callback);
                    break;
                case DATA_STORAGE_EXTERNAL:
                    interactor.setStorageLocation(userProfile, StorageOption.EXTERNAL, callback);
                    break;
            }
        }

        public static void setDataStorageDescription(
                @NonNull View dataStorageSelectionCardView,
                @NonNull LocaleContext localeContext,
                @NonNull String internalFreeSpace,
                @NonNull String externalFreeSpace) {
            TextView textView = dataStorageSelectionCardView.findViewById(R.id.data_storage_description);
            // The localized format takes the internal free space first and the external second,
            // each already formatted like "5.00".
            textView.setText(localeContext.getString(R.string.ui_data_storage_description, internalFreeSpace, externalFreeSpace));
        }

        private void updateDataStorageDescription(
                @NonNull final Context context,
                @NonNull final File sdCardFilesDir,
                @NonNull final View dataStorageSelectionCardView,
                @NonNull final LocaleContext localeContext) {
            // Runs on the file-system executor because getFreeSpace queries the file system; only
            // the finished strings cross to the main thread.
            final String internalFreeSpace = formattedFreeSpaceInGigabytes(context.getFilesDir());
            final String externalFreeSpace = formattedFreeSpaceInGigabytes(sdCardFilesDir);
            mMainThreadExecutor.execute(() -> setDataStorageDescription(dataStorageSelectionCardView, localeContext, internalFreeSpace, externalFreeSpace));
        }

        /**
         * Follows the same steps as configureDataStorageToggleOnMainThread. With an SD-card
         * directory it labels and selects the toggle and schedules the free-space text; without
         * one it hides the whole card.
         */
        private void configureDataStorageToggle(
                @Nullable final File sdCardFilesDir,
                @NonNull final View dataStorageSelectionCardView,
                @NonNull final LocaleContext localeContext,
                @NonNull final Controller controller,
                @NonNull final UserProfile userProfile,
                @NonNull final SettingsPageInteractor settingsPageInteractor,
                @NonNull final Context context
        ) {
            if (sdCardFilesDir != null) {
                MultiToggle dataStorageToggle = dataStorageSelectionCardView.findViewById(R.id.data_storage_toggle);
                dataStorageToggle.setToggleButtons(
                        localeContext.getString(R.string.ui_data_storage_internal),
                        localeContext.getString(R.string.ui_data_storage_external)
                );

                dataStorageToggle.setSelectionListener(dataStorageListener(userProfile, settingsPageInteractor, controller::refresh));
                dataStorageToggle.setSelectedIndicatorColor(userProfile.getUIConfiguration().getColorsConfiguration().getColorAccent());
                // Any storage location other than INTERNAL selects the external index.
                dataStorageToggle.setSelected(userProfile.storageLocation() == StorageOption.INTERNAL ? DATA_STORAGE_INTERNAL : DATA_STORAGE_EXTERNAL);

                // The free-space text is computed in the background and posted back, so the toggle
                // can be used before the description appears.
                mFileSystemExecutor.execute(() -> updateDataStorageDescription(context, sdCardFilesDir, dataStorageSelectionCardView, localeContext));
            } else {
                dataStorageSelectionCardView.setVisibility(View.GONE);
            }
        }

        public static void onOfflineDownloadModeSelected(@NonNull final UserProfile userProfile, int id) {
            // Preloading depends only on the id being nonzero, so it starts before the id is
            // mapped to a mode and recorded below.
            if (id != OFFLINE_DOWNLOAD_MODE_NEVER) {
                // The settings page has a dependency to the news module, but in general this should be done in a nicer way.
                @Nullable NewsFeedProviderFactory newsFeedProviderFactory = NewsFeedProviderFactoryHolder.INSTANCE.getFactory();
                if (newsFeedProviderFactory != null) {
                    newsFeedProviderFactory.preloadCurrentFeeds();
                }
            }

            NewsOfflineDownloadMode mode;
            switch (id) {
                case OFFLINE_DOWNLOAD_MODE_NEVER:
                    mode = NewsOfflineDownloadMode.NEVER;
                    break;
                case OFFLINE_DOWNLOAD_MODE_WIFI:
                    mode = NewsOfflineDownloadMode.WIFI;
                    break;
                case OFFLINE_DOWNLOAD_MODE_ALWAYS:
                    mode = NewsOfflineDownloadMode.ALWAYS;
                    break;
                // An unknown id leaves both the stored mode and analytics untouched.
                default:
                    return;
            }

            // Analytics is recorded before the profile is updated, and only for recognised modes.
            SettingsPageAnalyticsHelper.onOfflineDownloadSettingChanged(mode);
            userProfile.setNewsOfflineDownloadMode(mode);
        }

        public static void onZoomLevelSelected(@NonNull final UserProfile userProfile, int id) {
            // Unknown ids leave the zoom factor unchanged.
            switch (id) {
                case ZOOM_LEVEL_DEFAULT:
                    userProfile.setZoomFactor(1F);
                    break;
                case ZOOM_LEVEL_LARGE:
                    userProfile.setZoomFactor(1.5F);
                    break;
                case ZOOM_LEVEL_DOUBLE:
                    userProfile.setZoomFactor(2F);
                    break;
            }
        }

        /**
         * Adapts the static handler to MultiToggle. Here the callback is the controller's refresh,
         * so whenever onCancel fires the page is rebuilt and the toggle again shows the stored
         * location.
         */
        private static MultiToggle.SelectionListener dataStorageListener(@NonNull final UserProfile userProfile, @NonNull final SettingsPageInteractor interactor, @NonNull final CancelCallback callback) {
            return id -> onDataStorageSelected(interactor, userProfile, callback, id);
        }

        /**
         * Binds the profile so that each selection writes straight through to it.
         */
        private static MultiToggle.SelectionListener offlineDownloadModeListener(@NonNull final UserProfile userProfile) {
            return id -> onOfflineDownloadModeSelected(userProfile, id);
        }

        /**
         * Re-runs all of configureSubviews, which also queues a fresh data-storage pass. Callers
         * include onAppConfigUpdated, onSharedPreferenceChanged and the storage callback.
         */
        private void refresh() {
            configureSubviews();
        }

        private static void setOfflineDownloadModeSelection(@NonNull final UserProfile userProfile, @NonNull final MultiToggle offlineDownloadModeToggle) {
            // The toggle index is taken directly from the mode, so the selection only matches
            // while getValue() of NEVER, WIFI and ALWAYS equals the indices 0, 1 and 2 that
            // onOfflineDownloadModeSelected maps back to modes.
            int id = userProfile.newsOfflineDownloadMode().getValue();
            offlineDownloadModeToggle.setSelected(id);
        }

        private static void setZoomLevelSelection(@NonNull final UserProfile userProfile, @NonNull final MultiToggle zoomLevelToggle) {
            float zoomM = userProfile.getZoomFactor();
            // The thresholds sit halfway between the stored factors 1, 1.5 and 2, so any factor
            // maps to the nearest option: 1.3 selects LARGE, 1.8 selects DOUBLE and 0.9 selects
            // DEFAULT.
            if (zoomM <= 1.25F) {
                zoomLevelToggle.setSelected(ZOOM_LEVEL_DEFAULT);
            } else if (zoomM <= 1.75F) {
                zoomLevelToggle.setSelected(ZOOM_LEVEL_LARGE);
            } else {
                zoomLevelToggle.setSelected(ZOOM_LEVEL_DOUBLE);
            }
        }

        private static boolean userProfileHasMoreThanOneAccount(@NonNull final Context context, @NonNull final UserProfile userProfile) {
            // The stored auth response JSON is parsed for its account list.
            String responseJson = userProfile.getString("preview.authResponse");
            List<Account> accounts = null;

            try {
                accounts = Account.accountsFrom(responseJson, context);
            } catch (JSONException jsonException) {
                // Malformed JSON is treated as not having several accounts, which hides the switch
                // button.
                return false;
            }

            // A null list, an empty list or exactly one account all return false; two or more
            // return true.
            return accounts != null && accounts.size() > 1;
        }

        /**
         * Binds the profile so that each zoom selection goes straight to setZoomFactor.
         */
        private static MultiToggle.SelectionListener zoomLevelSelectionListener(@NonNull final UserProfile userProfile) {
            return id -> onZoomLevelSelected(userProfile, id);
        }

        /**
         * queueDataStorageConfiguration posts this to the main thread. The toggle labels, listener
         * and selection are rebuilt on every refresh, while the free-space lookup goes back to the
         * file-system executor, and its result returns to the main thread through
         * updateDataStorageDescription.
         */
        final void configureDataStorageToggleOnMainThread(
                @Nullable final File sdCardFilesDir,
                @NonNull final View dataStorageSelectionCardView,
                @NonNull final LocaleContext localeContext,
                @NonNull final Controller controller,
                @NonNull final UserProfile userProfile,
                @NonNull final SettingsPageInteractor settingsPageInteractor,
                @NonNull final Context context
        ) {
            // A null directory means there is no external storage option, so the card is hidden
            // instead.
            if (sdCardFilesDir != null) {
                MultiToggle dataStorageToggle = dataStorageSelectionCardView.findViewById(R.id.data_storage_toggle);
                dataStorageToggle.setToggleButtons(
                        localeContext.getString(R.string.ui_data_storage_internal),
                        localeContext.getString(R.string.ui_data_storage_external)
                );

                dataStorageToggle.setSelectionListener(dataStorageListener(userProfile, settingsPageInteractor, controller::refresh));
                dataStorageToggle.setSelectedIndicatorColor(userProfile.getUIConfiguration().getColorsConfiguration().getColorAccent());
                dataStorageToggle.setSelected(userProfile.storageLocation() == StorageOption.INTERNAL ? DATA_STORAGE_INTERNAL : DATA_STORAGE_EXTERNAL);

                mFileSystemExecutor.execute(() -> updateDataStorageDescription(context, sdCardFilesDir, dataStorageSelectionCardView, localeContext));
            } else {
                // Once hidden, the card stays hidden on later rebuilds, since no branch here sets
                // it visible again.
                dataStorageSelectionCardView.setVisibility(View.GONE);
            }
        }

        ////////////////////////////////////////////////////////////////////////////////////////////
        // SettingsPageFragment.Controller -- AppConfigListener

        @Override
        public void onAppConfigUpdated() {
            // Rebuilds every card, because the visibility of most of them depends on the app
            // config.
            refresh();
        }


        ////////////////////////////////////////////////////////////////////////////////////////////
        // SettingsPageFragment.Controller -- View.OnClickListener

        @Override
        public void onClick(View view) {
            // Each view given this listener routes here; ids without a matching branch do nothing.
            final int viewId = view.getId();

            if (viewId == R.id.restore_button) {
                mSettingsPageInteractor.doRestorePurchases();
            } else if (viewId == R.id.sign_out_button) {
                mSettingsPageInteractor.doSignOut(mUserProfile);
            } else if (viewId == R.id.sign_in_button) {
                mSettingsPageInteractor.doSignIn();
            } else if (viewId == R.id.switch_account_button) {
                mSettingsPageInteractor.doSwitchAccounts();
            } else if (viewId == R.id.app_version_text_view) {
                mSettingsPageInteractor.openLegalInformationActivity();
            } else if (viewId == R.id.change_privacy_policy_consent_button) {
                mSettingsPageInteractor.doShowPrivacyPolicy();
            } else if (viewId == R.id.push_notification_settings_button) {
                mSettingsPageInteractor.doShowPushNotificationSettings();
            } else if (viewId == R.id.send_debug_info_button) {
                mSettingsPageInteractor.doSendDebugInfo();
            }
        }

        public void onDestroy() {
            // Called from the fragment's onDestroy.
            mSettingsPageInteractor.onDestroy();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Only a username change triggers a rebuild, which updates the account title; any
            // other key is ignored.
            if ("fi.selbenix.maggio.library.UserProfile.USERNAME".equals(key)) {
                refresh();
            }
        }

        private void configureSubviews(
                @NonNull final Controller controller,
                @NonNull final View accountCardView,
                @NonNull final List<View> buttons,
                @NonNull final Context context,
                @NonNull final View dataStorageSelectionCardView,
                @NonNull final LocaleContext localeContext,
                @NonNull final View purchasesCardView,
                @NonNull final SettingsPageInteractor settingsPageInteractor,
                @NonNull final View signInCardView,
                @NonNull final View pushNotificationCardView,
                @NonNull final UserProfile userProfile,
                @NonNull final View zoomLevelSelectionCardView,
                @NonNull final View privacyPolicyConsentCardView,
                @NonNull final View offlineDownloadMode,
                @NonNull final View alphaSettingsCardView) {

            // The colour configuration is read once per rebuild and used to style the buttons.
            final ColorConfiguration config = userProfile.getUIConfiguration().getColorsConfiguration();
            //Configuration for all buttons in Settings page
            for (View v : buttons) {
                // On Android, Switch extends Button through CompoundButton, so switches are
                // excluded explicitly to keep the normal button style off them.
                if (v instanceof Button && !(v instanceof Switch)) {
                    final UiConfiguration conf = userProfile.getUIConfiguration();
                    config.setButtonStyleNormal((Button) v, conf.getButtonStyle(false));
                }
            }

            // Configuring Purchases card
            if (!userProfile.isIapEnabled()) {
                purchasesCardView.setVisibility(View.GONE);
            } else {
                purchasesCardView.setVisibility(View.VISIBLE);
            }

            // Configuring PN card
            if (userProfile.getPushNotificationsConfiguration() != null
                    && hasUserVisibleTopics(userProfile.getPushNotificationsConfiguration())) {
                // The listener is attached again here because getFilteredButtons only saw buttons
                // that were visible at construction; if this card was hidden then, the button
                // would otherwise have no listener.
                pushNotificationCardView.setVisibility(View.VISIBLE);
                ((Button) pushNotificationCardView.findViewById(R.id.push_notification_settings_button)).setOnClickListener(controller);
            } else {
                pushNotificationCardView.setVisibility(View.GONE);
            }

            // Configuring Zoom Level selection card
            AppConfig appConfig = userProfile.getAppConfig();

            // The zoom card shows only when Maggio is enabled and either user zoom is enabled or
            // the deployment is preview. For example, a preview build with user zoom disabled
            // still shows it, while a null app config always hides it.
            boolean enABBoolean = appConfig != null && appConfig.isUserZoomAdjustEnabled;
            boolean allowTestConfigItem = appConfig != null && appConfig.isMaggioEnabled();
            boolean forceEnableOnLocal = LibraryDeployment.isPreview();
            if (allowTestConfigItem && (enABBoolean || forceEnableOnLocal)) {
                zoomLevelSelectionCardView.setVisibility(View.VISIBLE);
                final MultiToggle zoomLevelToggle = zoomLevelSelectionCardView.findViewById(R.id.zoom_level_toggle);
                zoomLevelToggle.setToggleButtons(
                        localeContext.getString(R.string.ui_zoom_level_default),
                        localeContext.getString(R.string.ui_zoom_level_large),
                        localeContext.getString(R.string.ui_zoom_level_double)
                );

                zoomLevelToggle.setSelectionListener(zoomLevelSelectionListener(userProfile));
                zoomLevelToggle.setSelectedIndicatorColor(userProfile.getUIConfiguration().getColorsConfiguration().getColorAccent());

                // Reads the controller's own profile, which the only caller also passes in as
                // userProfile.
                setZoomLevelSelection(controller.mUserProfile, zoomLevelToggle);
            } else {
                zoomLevelSelectionCardView.setVisibility(View.GONE);
            }

            // Configuring Offline download mode card
            if (appConfig != null && !appConfig.shouldHideNewsDownloadSettings) {
                offlineDownloadMode.setVisibility(View.VISIBLE);
                final MultiToggle offlineDownloadModeToggle = offlineDownloadMode.findViewById(R.id.offline_download_mode_toggle);
                offlineDownloadModeToggle.setToggleButtons(
                        localeContext.getString(R.string.ui_offline_download_mode_never),
                        localeContext.getString(R.string.ui_offline_download_mode_wifi),
                        localeContext.getString(R.string.ui_offline_download_mode_always)
                );

                offlineDownloadModeToggle.setSelectedIndicatorColor(userProfile.getUIConfiguration().getColorsConfiguration().getColorAccent());

                setOfflineDownloadModeSelection(userProfile, offlineDownloadModeToggle);

                offlineDownloadModeToggle.setSelectionListener(offlineDownloadModeListener(userProfile));
            } else {
                offlineDownloadMode.setVisibility(View.GONE);
            }

            // The storage lookup runs off the main thread, so the data-storage card is filled in
            // after this method returns rather than together with the other cards.
            mFileSystemExecutor.execute(() -> queueDataStorageConfiguration(context, dataStorageSelectionCardView, localeContext, controller, userProfile, settingsPageInteractor));

            // Configuring sign in card
            // If library has this functionality disabled, always hide the sign in card
            boolean hideCardsBoolean = !userProfile.isUserLoginEnabled() || userProfile.getLoginViewConfiguration(localeContext) == null;
            // Preview deployments show the sign-in or account card even when login is disabled or
            // has no view configuration.
            boolean forceEnable = LibraryDeployment.isPreview();
            if (hideCardsBoolean && !forceEnable) {
                signInCardView.setVisibility(View.GONE);
                accountCardView.setVisibility(View.GONE);
            } else if (userProfile.isAuthenticated()) {
                signInCardView.setVisibility(View.GONE);
                accountCardView.setVisibility(View.VISIBLE);

                TextView accountTitleTextView = accountCardView.findViewById(R.id.account_title);

                String userNameString = userProfile.getUserName();
                // A user name with the external-authenticator prefix gets it swapped for the
                // localized prefix plus a space, so the prefix followed by "abc" becomes the
                // localized prefix, a space, then "abc". String.replace swaps every occurrence,
                // not only the leading one.
                if (!TextUtils.isEmpty(userNameString) && userNameString.startsWith("fi.selbenix.maggio.library.UserProfile.extauth")) {
                    userNameString = userNameString.replace(
                            "fi.selbenix.maggio.library.UserProfile.extauth",
                            localeContext.getString(R.string.ui_external_authenticator_prefix) + " ");
                }

                // A publisher display name, when present, takes precedence over the user name
                // computed above.
                PublisherData publisherData = userProfile.publisherDataStore.getPublisherData();
                if (publisherData != null && publisherData.getPublisherDisplayName() != null) {
                    accountTitleTextView.setText(publisherData.getPublisherDisplayName());
                } else {
                    accountTitleTextView.setText(userNameString);
                }

                View switchButton = accountCardView.findViewById(R.id.switch_account_button);

                // Switching accounts is offered only in preview deployments when the user
                // is signed into more than one account.
                if (LibraryDeployment.isPreview()) {
                    if (userProfileHasMoreThanOneAccount(controller.mContext, userProfile)) {
                        switchButton.setVisibility(View.VISIBLE);
                    } else {
                        switchButton.setVisibility(View.GONE);
                    }
                } else {
                    switchButton.setVisibility(View.GONE);
                }
            } else {
                // Unauthenticated, display the sign in card
                signInCardView.setVisibility(View.VISIBLE);
                accountCardView.setVisibility(View.GONE);
            }

            // The consent card's labels come from the app config rather than the locale context,
            // so they follow whatever text the config supplies.
            boolean isUserConsentSupported = appConfig != null && appConfig.getConsentUIConfig() != null;
            if (isUserConsentSupported) {
                privacyPolicyConsentCardView.setVisibility(View.VISIBLE);

                // The non-null check on getConsentUIConfig above is what allows these calls to go
                // unchecked.
                String privacyPolicyTitle = appConfig.getConsentUIConfig().getTitle();
                String changeButtonLabel = appConfig.getConsentUIConfig().getChangeButtonTitle();

                TextView titleTextView = privacyPolicyConsentCardView.findViewById(R.id.privacy_policy_consent_title);
                Button changeButton = privacyPolicyConsentCardView.findViewById(R.id.change_privacy_policy_consent_button);

                titleTextView.setText(privacyPolicyTitle);
                changeButton.setText(changeButtonLabel);
            } else {
                privacyPolicyConsentCardView.setVisibility(View.GONE);
            }

            // The alpha card shows only in alpha builds; its send-debug-info button is handled in
            // onClick.
            if (AlphaBuildSettings.INSTANCE.isAlphaBuild()) {
                alphaSettingsCardView.setVisibility(View.VISIBLE);
                TextView titleTextView = alphaSettingsCardView.findViewById(R.id.alpha_build_utils_title);
                Button sendDebugInfoButton = alphaSettingsCardView.findViewById(R.id.send_debug_info_button);

                String alphaSettingsTitle = localeContext.getString(R.string.ui_alpha_build_settings);
                String sendDebugInfoButtonLabel = localeContext.getString(R.string.ui_send_debug_info_button);

                titleTextView.setText(alphaSettingsTitle);
                sendDebugInfoButton.setText(sendDebugInfoButtonLabel);
            } else {
                alphaSettingsCardView.setVisibility(View.GONE);
            }

        }

    }

}
