/*
 * Holds an alert that Gson fills from JSON: an identifier, a title, buttons and a textual nag
 * type, which getNagType maps onto one of two int constants.
 */
package fi.selbenix.editions.internal.model;

import com.google.gson.annotations.SerializedName;

import fi.selbenix.common.Log;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class AlertConfiguration {
    public static final int NAG_TYPE_ALWAYS = 0;
    public static final int NAG_TYPE_ONCE = 1;

    @Retention(RetentionPolicy.SOURCE)
    public @interface NagType {}

    public String identifier;
    public String title;
    public Button[] buttons;

    @SerializedName("nag_type")
    public String nagType;

    @NagType
    public int getNagType() {
        // Matching is case-sensitive, so null or any other string, such as "Always", logs a
        // warning and falls back to NAG_TYPE_ONCE; callers always get one of the two constants.
        if ("always".equals(nagType)) {
            return NAG_TYPE_ALWAYS;
        } else if ("once".equals(nagType)) {
            return NAG_TYPE_ONCE;
        } else {
            Log.warn("Invalid nag type '" + nagType + "'.");
            return NAG_TYPE_ONCE;
        }
    }

    public static class Button {
        public String title;

        @SuppressWarnings("CanBeFinal")
        @SerializedName("actionURL")
        public String actionUrl;
    }
}
