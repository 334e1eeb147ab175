package fi.selbenix.maggio.library.login.model;

import com.google.gson.annotations.SerializedName;

/**
 * A link of the login view: its label (an English default label is shown localized) and the
 * page it opens.
 */
public class LoginViewItem {
    @SerializedName("title")
    public String title;

    @SerializedName("url")
    public String url;
}
