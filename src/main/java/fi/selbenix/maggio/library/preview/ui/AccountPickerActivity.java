/*
 * Lists the accounts saved from the last author login response in a single-choice list and checks
 * the one whose server matches the current app config. Missing or malformed data gives an empty
 * list rather than a crash. Tapping an account hands it to AuthorUtils to switch configuration
 * while a progress view is shown. On success LibraryActivity starts and this screen finishes; on
 * failure a toast appears and the list stays.
 */
package fi.selbenix.maggio.library.preview.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import fi.kymensanomat.android.R;
import fi.selbenix.common.Log;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.io.model.AppConfig;
import fi.selbenix.maggio.library.preview.model.Account;
import fi.selbenix.maggio.library.preview.util.AuthorUtils;
import fi.selbenix.maggio.library.ui.LibraryActivity;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;

public class AccountPickerActivity extends Activity {
    public ListView mListView;
    public View mProgressBar;

    private AuthorUtils mAuthorUtils;

    /**
     * Scans the adapter linearly, comparing each account's server with serverName. It returns -1
     * when the list view is missing, the name is empty or nothing matches. The cast assumes the
     * adapter set in onCreate.
     */
    private int findItemPosition(String serverName) {
        if (mListView == null) {
            return -1;
        }

        if (TextUtils.isEmpty(serverName)) {
            Log.warn("cannot find position, no serverName given");
            return -1;
        }

        AccountAdapter adapter = (AccountAdapter) mListView.getAdapter();
        int itemCount = adapter.getCount();
        for (int i = 0; i < itemCount; i++) {
            Account organization = adapter.getItem(i);
            if (organization != null && organization.server.equals(serverName)) {
                Log.verbose("found position %d for serverName %s", i, serverName);
                return i;
            }
        }

        Log.warn("could not find position for %s", serverName);
        return -1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UserProfile userProfile = UserProfile.newInstance(this);

        mAuthorUtils = new AuthorUtils(userProfile);

        setContentView(R.layout.m_pick_organization_activity);

        // This is the raw JSON that AuthorLoginActivity stores under the same key after a
        // successful login.
        String authResponse = userProfile.getString("preview.authResponse");

        mListView = findViewById(R.id.m_organizations_list_view);
        if (mListView != null) {
            mListView.setAdapter(AccountAdapter.from(this, authResponse));
            mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

            // Stays -1 when there is no app config or no account has that server, and then no row
            // is checked.
            int selected = -1;
            AppConfig appConfig = userProfile.getAppConfig();
            if (appConfig != null) {
                selected = findItemPosition(appConfig.serverName);
            }
            if (selected != -1) {
                mListView.setItemChecked(selected, true);
            }
            mListView.setSelection(selected);
            // The adapter is read back from the list at click time instead of being captured here.
            mListView.setOnItemClickListener((parent, view, position, id) -> onListItemClick((AccountAdapter) mListView.getAdapter(), position));
        }

        mProgressBar = findViewById(R.id.m_organizations_progress_bar);
        // Starts hidden; it is shown only while an account switch is running.
        mProgressBar.setVisibility(View.GONE);
    }

    public void onListItemClick(AccountAdapter adapter, final int position) {
        final Account account = adapter.getItem(position);
        // Ignores taps on positions without an account, or when onCreate has not set up the
        // progress view and helper.
        if (account == null || mProgressBar == null || mAuthorUtils == null) {
            return;
        }

        mProgressBar.setVisibility(View.VISIBLE);
        // The callback gets true when the account is already current or the app reset reaches its
        // success state. It gets false when the reset reaches its failure state. Either way the
        // progress view is hidden afterwards.
        mAuthorUtils.switchSelectedAccount(AccountPickerActivity.this, account, newAppConfig -> {
            if (newAppConfig) {
                Intent intent = new Intent(AccountPickerActivity.this, LibraryActivity.class);
                startActivity(intent);
                finish();
            } else {
                Toast.makeText(AccountPickerActivity.this, "Error loading account config.", Toast.LENGTH_SHORT).show();
            }
            mProgressBar.setVisibility(View.GONE);
        });
    }

    /**
     * The platform single-choice row layout renders each item through toString, which here is the
     * account name.
     */
    public static class AccountAdapter extends ArrayAdapter<Account> {
        public AccountAdapter(Context context, List<Account> accounts) {
            super(context, android.R.layout.simple_list_item_single_choice, accounts);
        }

        /**
         * Never returns null: empty input and malformed JSON both give an adapter over an empty
         * list, with a log entry.
         */
        public static AccountAdapter from(Context context, String authResponse) {
            if (TextUtils.isEmpty(authResponse)) {
                Log.warn("no accounts data available");
                return new AccountAdapter(context, Collections.emptyList());
            }

            try {
                List<Account> accounts = Account.accountsFrom(authResponse, context);
                return new AccountAdapter(context, accounts);
            } catch (JSONException e) {
                Log.error("parsing accounts from author response failed", e);
                return new AccountAdapter(context, Collections.emptyList());
            }
        }
    }
}
