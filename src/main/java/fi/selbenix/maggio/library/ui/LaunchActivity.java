/*
 * Runs the launch screen: it picks a splash layout, then either exits, shows a blocking alert,
 * hands off to the preview sign-in or account picker, or waits for the app state to reach OK
 * before opening LibraryActivity and finishing itself. Launch state comes from the shared
 * MaggioStandalone singleton. On the normal start path this activity registers as its state
 * listener, and it registers as a launch log listener once the layout is set up; onDestroy removes
 * both. Every path to LibraryActivity goes through startLibraryActivity, whose flags let it fire
 * at most once, whether the trigger is onCreate, onResume, a state change or the external login
 * callback. Extras from the launching intent are forwarded to the library.
 */
package fi.selbenix.maggio.library.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import fi.kymensanomat.android.R;
import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;
import fi.selbenix.common.StorageOption;
import fi.selbenix.editions.internal.util.LocaleContext;
import fi.selbenix.editions.internal.util.LocaleContextHolder;
import fi.selbenix.maggio.library.AppLaunchLogListener;
import fi.selbenix.maggio.library.AppState;
import fi.selbenix.maggio.library.DebugMode;
import fi.selbenix.maggio.library.LaunchError;
import fi.selbenix.maggio.library.LibraryDeployment;
import fi.selbenix.maggio.library.MaggioLaunchLogListenerHolder;
import fi.selbenix.maggio.library.MaggioStandalone;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.login.authentication.ExternalUrlLoginHandler;
import fi.selbenix.maggio.library.notifications.LatestNotificationTypeHolder;
import fi.selbenix.maggio.library.preview.ui.AccountPickerActivity;

import kotlin.Unit;

/**
 * Activity shown when the application is launched. This activity is temporary
 * and will open LibraryActivity when app-init has completed.
 *
 * Currently it has two purposes:
 * 1) It is used as startup splash screen
 * 2) It is a placeholder Activity to which external login handler arrives
 */
@SuppressWarnings({"GrazieInspection", "RedundantSuppression"})
public class LaunchActivity extends AppCompatActivity implements MaggioStandalone.AppStateListener, AppLaunchLogListener {

    // Kept false, so onLogChanged never writes launch log messages into the error label; progress
    // updates from onStepCompleted do not depend on it.
    private final boolean DISPLAY_LAUNCH_PROGRESS_ON_SCREEN = false;

    private final LocaleContext mLocaleContext = LocaleContextHolder.INSTANCE.getLocaleContext();

    private final MaggioStandalone mMaggioStandalone = MaggioStandalone.INSTANCE;

    // Set once the handoff to LibraryActivity happens and never reset; together with
    // mShouldNotStartApp and mWaitForLogin it forms the gate checked in startLibraryActivity.
    private boolean mLibraryActivityStarted = false;
    // Set when a blocking alert is shown, so no later onResume or state callback can open the
    // library behind the alert.
    private boolean mShouldNotStartApp = false;
    private TextView mConnectionErrorLabel;
    private ProgressBar mLaunchProgressBar;
    public UserProfile mUserProfile;
    // True while an external login intent is being processed; handleExternalLogin clears it.
    private boolean mWaitForLogin = false;
    public ExternalUrlLoginHandler mExternalUrlLoginHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LatestNotificationTypeHolder.INSTANCE.clear();

        // getIdentifier returns 0 when no drawable of that name is packaged, so an app that ships
        // the logo gets the custom splash layout and any other app gets the default one.
        int splashScreenLogoId = getResources().getIdentifier("m_splash_screen_logo", "drawable", getPackageName());
        boolean appProvidesCustomSplash = splashScreenLogoId != 0;
        if (appProvidesCustomSplash) {
            setContentView(R.layout.m_custom_activity_launch);

            AppCompatImageView splashLogoImageView = findViewById(R.id.m_splash_logo_image_view);
            View splashBackgroundImageView = findViewById(R.id.m_splash_background_view);


            // The background colour is optional; without it the custom layout keeps its own
            // background.
            int splashScreenBackgroundColorId = getResources().getIdentifier("m_splash_screen_background_color", "color", getPackageName());
            if (splashScreenBackgroundColorId != 0) {
                splashBackgroundImageView.setBackgroundColor(ContextCompat.getColor(this, splashScreenBackgroundColorId));
            }

            splashLogoImageView.setImageDrawable(getDrawable(splashScreenLogoId));
        } else {
            setContentView(R.layout.m_activity_launch);
        }

        // Finishing here also makes isFinishing true, so the onResume that follows does not try to
        // start the library.
        if (shouldPreventLibraryActivityStart()) {
            finish();
            return;
        }

        mConnectionErrorLabel = findViewById(R.id.launch_activity_connection_error);
        mLaunchProgressBar = findViewById(R.id.launch_activity_progress_bar);

        // Registered only after the progress bar has been looked up, which is what the assertion
        // in onStepCompleted relies on.
        MaggioLaunchLogListenerHolder.INSTANCE.addAppLaunchLogListener(this);

        hideActionBar();

        mUserProfile = UserProfile.newInstance(this);
        mExternalUrlLoginHandler = new ExternalUrlLoginHandler(mUserProfile, new LaunchActivityResultFunction(this));

        // The debug check takes priority over the storage and login paths; each of the two alerts
        // sets mShouldNotStartApp so the launch gate stays shut.
        if (DebugMode.didReceiveJwt(PreferenceManager.getDefaultSharedPreferences(this), getIntent())) {
            mShouldNotStartApp = true;
            showJwtReceivedAlert(this, mLocaleContext);
        } else {
            if (mMaggioStandalone.getState() == AppState.SD_CARD_MISSING) {
                mShouldNotStartApp = true;
                showStorageLocationChangeAlert(mUserProfile, this, mLocaleContext);
            } else {
                // Example: in a preview deployment with a config but an unauthenticated user, the
                // sign-in or account picker flow is shown instead of the library; outside preview
                // this is always false.
                boolean showInitialActivity = LibraryDeployment.isPreview() &&
                        (mUserProfile.getAppConfig() == null || mUserProfile.isAuthenticated() == false);
                if (showInitialActivity) {
                    startPreviewInitialActivity();
                } else {
                    // Added before the first start attempt, so if the state is not OK yet, the
                    // later change to OK still reaches onAppReadyToLaunch.
                    mMaggioStandalone.addAppStateListener(this);

                    // When the intent carries a login, the start is left to handleExternalLogin
                    // instead of happening here.
                    mWaitForLogin = mExternalUrlLoginHandler.checkLoginIntent(getIntent());
                    if (!mWaitForLogin) {
                        startLibraryActivity();
                    }

                }
            }
        }
    }

    // The success flag is not consulted; the library is started with a cleared task either way,
    // still subject to the state check. If the state is not OK at that moment, the later
    // onAppReadyToLaunch start happens without the clear-task flags.
    Unit handleExternalLogin(Boolean success) {
        mWaitForLogin = false;
        startLibraryActivity(true);
        Log.info("start from external login");
        return null;
    }

    // Returns true when the launcher's main intent arrives in a task that already has activities
    // under this one, so the existing task is simply brought back instead of the launch flow
    // running again.
    private boolean shouldPreventLibraryActivityStart() {
        if (isTaskRoot()) {
            return false;
        }

        Intent intent = getIntent();
        String action = intent.getAction();
        return intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(action);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Each resume retries the start; after the first successful start the flags in
        // startLibraryActivity turn repeated calls into no-ops.
        if (!isFinishing()) {
            startLibraryActivity();
        }
    }

    @Override
    public void onDestroy()
    {
        mMaggioStandalone.removeAppStateListener(this);
        MaggioLaunchLogListenerHolder.INSTANCE.removeAppLaunchLogListener(this);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 1 with RESULT_OK moves on to the account picker; any other result
        // leaves this activity showing.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            startAccountPickerActivity();
        }
    }

    @Override
    public void onAppStateChanged(AppState appState, String errorCode) {
        // Only RECOVERABLE_ERROR and OK lead to action; the remaining states are only logged.
        switch (appState) {
            case RECOVERABLE_ERROR: {
                onAppInitializationFailed(errorCode);
                break;
            }
            case OK: {
                onAppReadyToLaunch();
                break;
            }
            case SD_CARD_MISSING:
            case UNINITIALIZED:
            case WAITING: {
                Log.warn("Unexpected state: " + appState);
                break;
            }
        }
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onLogChanged(final String message) {
        if (DISPLAY_LAUNCH_PROGRESS_ON_SCREEN) {
            runOnUiThread(() -> appendLogMessage(message));
        }
    }

    // Implementation of the AppLaunchLogListener interface
    @Override
    public void onStepCompleted(int progress) {
        Assertions.assertTrue(mLaunchProgressBar != null);
        runOnUiThread(() -> updateProgress(progress));
    }

    private void appendLogMessage(final String message) {
        mConnectionErrorLabel.setText(mConnectionErrorLabel.getText() + "\n" + message);
    }

    private void updateProgress(final int progress) {
        // Progress only moves forward: with the bar at 40, a report of 30 is ignored and 60 is
        // applied, animated on API 24 and later.
        if (mLaunchProgressBar.getProgress() < progress) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mLaunchProgressBar.setProgress(progress, true);
            } else {
                mLaunchProgressBar.setProgress(progress);
            }
        }
    }

    public void onAppInitializationFailed(String errorCode) {
        Assertions.assertTrue(mConnectionErrorLabel != null);

        // A missing code is replaced by the UNKNOWN code so the formatted message always has a
        // value.
        if (errorCode == null) {
            errorCode = LaunchError.UNKNOWN.getCode();
        }

        mConnectionErrorLabel.setText(mLocaleContext.getString(R.string.ui_error_loading_app_data, errorCode));

        // In preview builds a start is attempted anyway, but it still passes through the same
        // gate, including the OK state check.
        if (LibraryDeployment.isPreview()) {
            startLibraryActivity();
        }
    }

    public void onAppReadyToLaunch() {
        startLibraryActivity();
    }

    private void startLibraryActivity() {
        startLibraryActivity(false);
    }

    private void startLibraryActivity(Boolean clearLaunchActivityFromStack) {
        // All four conditions must hold. The started flag is set and the state listener removed
        // before launching, so no later trigger can start a second LibraryActivity.
        if (!mWaitForLogin && !mLibraryActivityStarted && !mShouldNotStartApp && mMaggioStandalone.getState() == AppState.OK) {
            mLibraryActivityStarted = true;
            mMaggioStandalone.removeAppStateListener(this);
            onLogChanged("Starting Library Activity");

            Intent intent = new Intent(this, LibraryActivity.class);
            injectExtras(intent, clearLaunchActivityFromStack);
            startActivity(intent);
            // Finishing removes the splash, so going back from the library does not return to it.
            finish();
        }
    }

    private void startPreviewInitialActivity() {
        if (mUserProfile == null) {
            return;
        }

        // Authenticated users go straight to the account picker; others sign in first and come
        // back through onActivityResult.
        if (mUserProfile.isAuthenticated()) {
            startAccountPickerActivity();
        } else {
            ActivityHelpers.startSignInForResult(this);
        }
    }

    private void startAccountPickerActivity() {
        Intent intent = new Intent(this, AccountPickerActivity.class);
        startActivity(intent);
        finish();
    }

    private void hideActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    private void injectExtras(Intent targetIntent, Boolean clearLaunchActivityFromStack) {
        Intent intent = getIntent();
        if (intent != null) {
            // Each of the four extras is copied only when present, so the library receives the
            // same item, external URL, issue and page as the launch intent.
            String itemId = intent.getStringExtra("publisher_item_id");
            if (itemId != null) {
                targetIntent.putExtra("publisher_item_id", itemId);
            }

            String externalUrl = intent.getStringExtra("external_browser_url");
            if (externalUrl != null) {
                targetIntent.putExtra("external_browser_url", externalUrl);
            }

            String issueGuidString = intent.getStringExtra("issue-guid");
            if (issueGuidString != null) {
                targetIntent.putExtra("issue-guid", issueGuidString);
            }

            String issuePageString = intent.getStringExtra("issue-page");
            if (issuePageString != null) {
                targetIntent.putExtra("issue-page", issuePageString);
            }
        }

        // after login
        if (clearLaunchActivityFromStack) {
            // NEW_TASK with CLEAR_TASK makes LibraryActivity the root of a fresh task, dropping
            // this activity and anything below it.
            targetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
    }

    // Both the button and cancelling end the whole process through System.exit, so after this
    // alert the app never continues to the library.
    private static void showJwtReceivedAlert(Activity activity, final LocaleContext localeContext) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setMessage(localeContext.getString(R.string.ui_jwt_received_alert_message));
        builder.setPositiveButton(localeContext.getString(R.string.ui_jwt_received_alert_button), LaunchActivity::onJwtAlertButtonClick);
        builder.setOnCancelListener(LaunchActivity::onJwtAlertCancel);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private static void showStorageLocationChangeAlert(@NonNull UserProfile userProfile, @NonNull Activity activity, final LocaleContext localeContext) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(localeContext.getString(R.string.ui_data_storage_missing_sd_alert_title));
        builder.setMessage(localeContext.getString(R.string.ui_data_storage_missing_sd_alert_message));
        // Confirming and cancelling both switch storage to internal; neither one resumes the
        // launch from here.
        builder.setPositiveButton(localeContext.getString(R.string.ui_neutral_button_title), (dialog, which) -> LaunchActivity.onStorageAlertButtonClick(userProfile, activity, dialog, which));
        builder.setOnCancelListener(dialog -> LaunchActivity.onStorageAlertCancel(userProfile, activity, dialog));

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public static void onJwtAlertButtonClick(DialogInterface dialog, int which) {
        System.exit(0);
    }

    public static void onJwtAlertCancel(DialogInterface dialog) {
        System.exit(0);
    }

    public static void onStorageAlertButtonClick(@NonNull UserProfile userProfile, @NonNull Activity activity, DialogInterface dialog, int which) {
        setStorageLocationToInternal(userProfile, activity);
    }

    public static void onStorageAlertCancel(@NonNull UserProfile userProfile, @NonNull Activity activity, DialogInterface dialog) {
        setStorageLocationToInternal(userProfile, activity);
    }

    public static void setStorageLocationToInternal(@NonNull UserProfile userProfile, @NonNull Activity activity) {
        SettingsPageInteractor.setStorageLocation(userProfile, StorageOption.INTERNAL, activity);
    }
}
