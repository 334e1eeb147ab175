/*
 * Specializes the login screen for author preview logins. Credentials are encoded as HTTP Basic
 * authorization and sent to the preview author service, and the JSON reply decides the outcome. A
 * 200 reply that parses, says authenticated and lists at least one valid account is stored in the
 * user profile with the credentials, and the activity finishes with an OK result. A 401 status or
 * "authenticated" false shows an incorrect-password alert. Other failures and malformed bodies
 * show a connection error.
 */
package fi.selbenix.maggio.library.preview.ui;

import android.os.Bundle;

import fi.kymensanomat.android.R;
import fi.selbenix.common.Log;
import fi.selbenix.common.networking.NetworkUtils;
import fi.selbenix.common.urldownload.URLDownload;
import fi.selbenix.editions.internal.io.AppdataNetworkingHolder;
import fi.selbenix.editions.internal.io.DistributionServiceHelper;
import fi.selbenix.maggio.library.io.AppConfigUpdate;
import fi.selbenix.maggio.library.login.ui.LoginActivity;
import fi.selbenix.maggio.library.preview.model.Account;

import java.nio.charset.Charset;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthorLoginActivity extends LoginActivity implements DistributionServiceHelper.DistributionServiceCallback {
    private final AppConfigUpdate mAppConfigUpdate = AppConfigUpdate.INSTANCE;

    /**
     * Set in performAuthenticationRequest and cleared at the end of onRequestFinished, so it holds
     * a value only while a request is outstanding.
     */
    private String mEncodedAuth;


    /**
     * An empty "accounts" array is reported as a JSONException, so the JSONException
     * handler below shows it as an error.
     */
    private Account getFirstAccount(JSONObject jsonObject) throws JSONException {
        // Parsing the whole list also checks that every account has a name, a server name and an
        // app identifier, so one bad entry fails the login.
        List<Account> accounts = Account.accountsFrom(jsonObject, this);
        if (accounts.isEmpty()) {
            throw new JSONException("No accounts in response");
        }
        return accounts.get(0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
    }

    @Override
    public void onRequestFinished(URLDownload download, boolean closedNormally, Exception exception) {
        int statusCode = download.getHttpStatusCode();
        // Everything that did not close normally or returned a non-200 status goes to the else
        // branch, where only 401 is told apart.
        if (closedNormally && statusCode == 200) {
            try {
                String response = new String(download.getDownloadedBytes(), Charset.forName("UTF-8"));
                JSONObject jsonResponseData = new JSONObject(response);
                // getBoolean throws JSONException when "authenticated" is missing, which leads to
                // the connection-error alert.
                if (jsonResponseData.getBoolean("authenticated")) {
                    // Validates that the response contains at least one account
                    getFirstAccount(jsonResponseData);
                    // AccountPickerActivity later parses this saved response to list the accounts.
                    // Credentials are stored only after the account check above has passed.
                    mUserProfile.setString("preview.authResponse", response);
                    mUserProfile.setBasicAuthorization(mEncodedAuth);
                    showProgressView(false);
                    finishWithOkResult();
                } else {
                    showProgressView(false);
                    showExceptionAsAlert(mLocaleContext.getString(R.string.ui_error_incorrect_password), null);
                }
            } catch (JSONException e) {
                Log.error("parsing response to json failed", e);
                showProgressView(false);

                String text = mLocaleContext.getString(R.string.ui_error_connection_error);
                // Appends the exception message, such as "No accounts in response" from
                // getFirstAccount, to the connection-error text.
                String localizedMessage = e.getLocalizedMessage();
                if (localizedMessage != null) {
                    text = text + ": " + localizedMessage;
                }
                showExceptionAsAlert(text, null);
            }
        } else {
            showProgressView(false);
            if (statusCode == 401) {
                showExceptionAsAlert(mLocaleContext.getString(R.string.ui_error_incorrect_password), null);
            } else {
                showExceptionAsAlert(mLocaleContext.getString(R.string.ui_error_connection_error), null);
            }
        }
        mEncodedAuth = null;
    }

    @Override
    public void performAuthenticationRequest(String username, String password) {
        // Kept in a field so onRequestFinished can store it once the response is validated.
        mEncodedAuth = NetworkUtils.encodeBasicAuthorization(username, password);

        showProgressView(true);

        DistributionServiceHelper helper = new DistributionServiceHelper(
                getString(R.string.preview_author_service_url),
                AppdataNetworkingHolder.INSTANCE.getAppdataNetworking(),
                getString(R.string.preview_metadata_url_format),
                "");
        helper.performAuthenticateRequestWithBasicAuthorization(mEncodedAuth, this);
    }
}
