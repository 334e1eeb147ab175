/*
 * Carries one configured cell style across a Parcel. writeToParcel and createFromParcel must keep
 * the same order: four ints, twelve text styles, then the asset name. The constructor's parameter
 * order is all that ties the values read back to their fields. Since the twelve styles share one
 * type, swapping two of them still compiles.
 */
package fi.selbenix.maggio.library.news.configuration

import android.os.Parcel
import android.os.Parcelable
import fi.selbenix.maggio.library.model.TextViewStyleConfiguration

/**
 * One news list cell style as configured: colours, first-row padding (Int.MIN_VALUE when unset),
 * the text styles and the asset drawn on items the user has no access to.
 */
data class NewsListCellStyleConfiguration(
    val backgroundColor: Int,
    val firstRowPaddingTop: Int,
    val sectionDividerBackgroundColor: Int,
    val featureBackgroundColor: Int,
    val feedTitle: TextViewStyleConfiguration,
    val title: TextViewStyleConfiguration,
    val date: TextViewStyleConfiguration,
    val summary: TextViewStyleConfiguration,
    val kicker: TextViewStyleConfiguration,
    val statusLabel: TextViewStyleConfiguration,
    val statusLabelOverlay: TextViewStyleConfiguration,
    val listGroupTitle: TextViewStyleConfiguration,
    val listItemDate: TextViewStyleConfiguration,
    val listItemTitle: TextViewStyleConfiguration,
    val sectionDividerTitle: TextViewStyleConfiguration,
    val byline: TextViewStyleConfiguration,
    val noAccessItemAsset: String?,
) : Parcelable {

    /**
     * Adding a field means writing it here and reading it at the same position in
     * createFromParcel.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(backgroundColor)
        parcel.writeInt(firstRowPaddingTop)
        parcel.writeInt(sectionDividerBackgroundColor)
        parcel.writeInt(featureBackgroundColor)
        parcel.writeParcelable(feedTitle, flags)
        parcel.writeParcelable(title, flags)
        parcel.writeParcelable(date, flags)
        parcel.writeParcelable(summary, flags)
        parcel.writeParcelable(kicker, flags)
        parcel.writeParcelable(statusLabel, flags)
        parcel.writeParcelable(statusLabelOverlay, flags)
        parcel.writeParcelable(listGroupTitle, flags)
        parcel.writeParcelable(listItemDate, flags)
        parcel.writeParcelable(listItemTitle, flags)
        parcel.writeParcelable(sectionDividerTitle, flags)
        parcel.writeParcelable(byline, flags)
        // writeString accepts null and readString then returns null, so a missing asset survives
        // the round trip.
        parcel.writeString(noAccessItemAsset)
    }

    /**
     * Zero means no file descriptors are written.
     */
    override fun describeContents(): Int = 0

    /**
     * Naming the companion CREATOR gives the class the static CREATOR field that Parcelable looks
     * up.
     */
    companion object CREATOR : Parcelable.Creator<NewsListCellStyleConfiguration> {
        /**
         * The class loader of TextViewStyleConfiguration lets the nested style be found. The !!
         * makes a null style throw rather than build a configuration with a style missing.
         */
        private fun Parcel.style(): TextViewStyleConfiguration =
            readParcelable(TextViewStyleConfiguration::class.java.classLoader)!!

        override fun createFromParcel(parcel: Parcel) = NewsListCellStyleConfiguration(
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.style(),
            parcel.style(),
            parcel.style(),
            parcel.style(),
            parcel.style(),
            parcel.style(),
            parcel.style(),
            parcel.style(),
            parcel.style(),
            parcel.style(),
            parcel.style(),
            parcel.style(),
            parcel.readString(),
        )

        /**
         * Entries of the new array start as null.
         */
        override fun newArray(size: Int): Array<NewsListCellStyleConfiguration?> = arrayOfNulls(size)
    }
}
