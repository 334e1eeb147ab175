/*
 * Parses the "accounts" array of a JSON response into Account objects, each with a display name, a
 * server name and an app identifier, and returns them sorted by name without regard to case. The
 * app identifier comes from a per-variant map when one of the prioritized variants is present
 * there. Otherwise it comes from the "richie_app_id_retina" field.
 */
package fi.selbenix.maggio.library.preview.model;

import android.content.Context;

import fi.selbenix.maggio.reader.model.VariantConfigurator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Account implements Comparable<Account> {

    public String name;
    public String server;
    public String richieAppId;

    public static List<Account> accountsFrom(String json, Context context) throws JSONException {
        return accountsFrom(new JSONObject(json), context);
    }

    /**
     * Walks the prioritized variant list in order and takes the first variant key found in
     * "richie_app_ids". It falls back to "richie_app_id_retina" when no key matches, and throws
     * JSONException if that field is missing.
     */
    private static String getRichieAppIdentifier(JSONObject account, Context context) throws JSONException {
        String id = null;
        if (account.has("richie_app_ids")) {
            JSONObject richieAppIdsObject = account.getJSONObject("richie_app_ids");
            List<String> priorityVariants = Arrays.asList(VariantConfigurator.buildPrioritizedSupportedVariantsList(context));

            for (String variant : priorityVariants) {
                if (richieAppIdsObject.has(variant)) {
                    id = richieAppIdsObject.getString(variant);
                    break;
                }
            }
        }

        // A JSON null is returned by getString as the text "null"
        if (id == null || id.equals("null")) {
            id = account.getString("richie_app_id_retina");
        }

        return id;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * An entry lacking "name" or "server_name" throws JSONException and aborts the whole list. An
     * empty array yields an empty list.
     */
    public static List<Account> accountsFrom(JSONObject jsonObject, Context context) throws JSONException {
        JSONArray jsonArray = jsonObject.getJSONArray("accounts");
        List<Account> accounts = new ArrayList<>(jsonArray.length());
        for (int i = 0; i < jsonArray.length(); i++) {
            Account account = new Account();

            JSONObject jsonAccount = jsonArray.getJSONObject(i);

            account.name = jsonAccount.getString("name");
            account.server = jsonAccount.getString("server_name");
            account.richieAppId = getRichieAppIdentifier(jsonAccount, context);

            accounts.add(account);
        }

        // The sort uses compareTo, so "beta" lands after "Alpha" even though lowercase letters
        // sort after uppercase ones.
        Collections.sort(accounts);

        return accounts;
    }

    @Override
    public int compareTo(Account another) {
        // Lowercasing with Locale.US keeps the order independent of the device locale, for example
        // the Turkish dotted and dotless i.
        return name.toLowerCase(Locale.US).compareTo(another.name.toLowerCase(Locale.US));
    }
}
