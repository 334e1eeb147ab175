/*
 * Holds the CSS string Gson reads from css_for_full_html_content and carries it through Android
 * Parcels.
 */
package fi.selbenix.maggio.library.news;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class FeedConfiguration implements Parcelable {

    @SerializedName("css_for_full_html_content")
    public String cssForFullHtmlContent;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The private Parcel constructor reads back in the same order as this writes, so a new
        // field must be added to both.
        dest.writeString(this.cssForFullHtmlContent);
    }

    private FeedConfiguration(Parcel in) {
        this.cssForFullHtmlContent = in.readString();
    }

    /**
     * Android looks up this static CREATOR to rebuild instances from a Parcel.
     */
    public static final Creator<FeedConfiguration> CREATOR = new Creator<FeedConfiguration>()
    {
        public FeedConfiguration createFromParcel(Parcel in) {
            return new FeedConfiguration(in);
        }
        public FeedConfiguration[] newArray(int size) {
            return new FeedConfiguration[size];
        }
    };
}
