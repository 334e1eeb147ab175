/*
 * The sign-in screen: onCreate takes the login view configuration from the user profile, sets the
 * title, adds one button per link and shows the username and password form only when basicLogin is
 * set. Pressing the login button passes the typed texts to performAuthenticationRequest, which
 * stores them as basic authorization and finishes with RESULT_OK.
 */
package fi.selbenix.maggio.library.login.ui;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import fi.kymensanomat.android.R;
import fi.selbenix.common.networking.NetworkUtils;
import fi.selbenix.editions.internal.util.LocaleContext;
import fi.selbenix.editions.internal.util.LocaleContextHolder;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.login.model.LoginViewConfiguration;
import fi.selbenix.maggio.library.login.model.LoginViewItem;
import fi.selbenix.maggio.library.util.UiStringMapper;

/**
 * The sign-in screen built from the login view configuration: its links open their pages, and
 * the username and password form (when shown) signs in with basic authorization.
 */
public class LoginActivity extends AppCompatActivity {
    protected UserProfile mUserProfile;
    protected LocaleContext mLocaleContext;

    private View mProgressView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m_activity_login);
        mUserProfile = UserProfile.newInstance(this);
        mLocaleContext = LocaleContextHolder.INSTANCE.getLocaleContext();
        mProgressView = findViewById(R.id.login_progress);

        // The configuration's title, items and basicLogin flag drive the rest of onCreate.
        LoginViewConfiguration configuration = mUserProfile.getLoginViewConfiguration(mLocaleContext);
        setTitle(configuration.title);
        LinearLayout links = findViewById(R.id.login_items);
        // One button per configured link, in the configuration's order; an empty item list adds
        // none.
        for (LoginViewItem item : configuration.items) {
            Button button = new Button(this);
            button.setText(UiStringMapper.INSTANCE.getResourceString(item.title));
            // Each button's listener gets this activity and its item, which holds the page it
            // opens.
            button.setOnClickListener(new LoginItemClickListener(this, item));
            links.addView(button);
        }

        View form = findViewById(R.id.login_form);
        // GONE hides the form without keeping its space; the links stay shown either way.
        form.setVisibility(configuration.basicLogin ? View.VISIBLE : View.GONE);
        EditText username = findViewById(R.id.login_username);
        EditText password = findViewById(R.id.login_password);
        // The fields are read when the button is pressed, so the texts typed by then are used.
        findViewById(R.id.login_button).setOnClickListener(v ->
                performAuthenticationRequest(username.getText().toString(), password.getText().toString()));
    }

    /** Stores the credentials as the basic authorization the app's requests carry. */
    public void performAuthenticationRequest(String username, String password) {
        // No request is sent here: the username and password are encoded with
        // NetworkUtils.encodeBasicAuthorization and stored in the profile, then the screen closes.
        mUserProfile.setBasicAuthorization(NetworkUtils.encodeBasicAuthorization(username, password));
        finishWithOkResult();
    }

    protected void showProgressView(boolean show) {
        // GONE removes the progress view from the layout instead of leaving an empty space.
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    protected void finishWithOkResult() {
        // RESULT_OK tells the starting activity that the authorization was stored.
        setResult(RESULT_OK);
        finish();
    }

    protected void showExceptionAsAlert(String message, Exception exception) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
