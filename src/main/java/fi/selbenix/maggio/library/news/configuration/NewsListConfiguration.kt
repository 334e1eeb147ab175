/*
 * Wraps one display configuration, read from JSON under the display_config key, and makes it
 * Parcelable by writing and reading that single nested Parcelable in the same order.
 */
package fi.selbenix.maggio.library.news.configuration

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

@Suppress("ConstructorParameterNaming")
data class NewsListConfiguration(
    @SerializedName("display_config")
    val listDisplayConfig: NewsListDisplayConfiguration,
) : Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readParcelable(NewsListDisplayConfiguration::class.java.classLoader)!!,
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(listDisplayConfig, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<NewsListConfiguration> {
        override fun createFromParcel(parcel: Parcel): NewsListConfiguration {
            return NewsListConfiguration(parcel)
        }

        override fun newArray(size: Int): Array<NewsListConfiguration?> {
            return arrayOfNulls(size)
        }
    }
}
