package fi.selbenix.editions.internal.model;

import com.google.gson.annotations.SerializedName;

/**
 * The publisher block of the issues JSON ("publisher").
 */
public class PublisherData {
    @SerializedName("display_name")
    public String publisherDisplayName;

    public String getPublisherDisplayName() {
        return publisherDisplayName;
    }
}
