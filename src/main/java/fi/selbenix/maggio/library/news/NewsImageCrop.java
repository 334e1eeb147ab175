package fi.selbenix.maggio.library.news;

import com.google.gson.annotations.SerializedName;

/**
 * The feed's image_crop of an article's list image, in image pixels.
 */
public class NewsImageCrop {
    @SerializedName("x")
    public int x;

    @SerializedName("y")
    public int y;

    @SerializedName("width")
    public int width;

    @SerializedName("height")
    public int height;
}
