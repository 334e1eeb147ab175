/*
 * Opens URLs with ACTION_VIEW intents through a shared start helper that logs a warning, instead
 * of throwing, when no installed app handles the intent.
 */
package fi.selbenix.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens URLs in the apps that handle them (a browser for web addresses).
 */
public final class CommonIntentLauncher {

    private CommonIntentLauncher() {
    }

    public static void openUrl(String url, Activity activity) {
        start(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void openUrlInExternalBrowser(String url, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Restricts the match to activities that declare the BROWSABLE category.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK; otherwise
        // startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        start(context, intent);
    }

    private static void start(Context context, Intent intent) {
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.warn("No app to open " + intent.getData(), e);
        }
    }
}
