/*
 * Holds the news list's layout and every cell style, and carries them across a Parcel. The layout
 * string is kept as it was configured and is mapped to a NewsListColumnsLayoutStyle each time
 * listLayoutColumnsStyle is read. Writing and reading go field by field in constructor order: the
 * layout string, the background colour, the section-title flag as an int, twenty-four cell styles,
 * and the full-width-images flag. Each cell style is a Parcelable NewsListCellStyleConfiguration
 * nested inside this parcel.
 */
package fi.selbenix.maggio.library.news.configuration

import android.os.Parcel
import android.os.Parcelable
import fi.selbenix.maggio.library.news.styles.NewsListColumnsLayoutStyle
import java.util.Locale

/**
 * The news list's display_config: layout type, background, section titles and the cell styles per
 * width class.
 */
data class NewsListDisplayConfiguration(
    val layoutType: String,
    val listBackgroundColor: Int,
    val showSectionTitles: Boolean,
    val compactStyle: NewsListCellStyleConfiguration,
    val regularStyle: NewsListCellStyleConfiguration,
    val bigSuperwideImageStyle: NewsListCellStyleConfiguration,
    val bigSuperwideNoImageStyle: NewsListCellStyleConfiguration,
    val bigRegularImageStyle: NewsListCellStyleConfiguration,
    val bigRegularNoImageStyle: NewsListCellStyleConfiguration,
    val bigCompactImageStyle: NewsListCellStyleConfiguration,
    val bigCompactNoImageStyle: NewsListCellStyleConfiguration,
    val smallCompactStyle: NewsListCellStyleConfiguration,
    val smallCompactNoImageStyle: NewsListCellStyleConfiguration,
    val smallRegularStyle: NewsListCellStyleConfiguration,
    val smallSuperwideStyle: NewsListCellStyleConfiguration,
    val featuredCompactStyle: NewsListCellStyleConfiguration,
    val featuredRegularStyle: NewsListCellStyleConfiguration,
    val featuredSuperwideStyle: NewsListCellStyleConfiguration,
    val smallGroupItemCompactStyle: NewsListCellStyleConfiguration,
    val smallGroupItemRegularStyle: NewsListCellStyleConfiguration,
    val smallGroupItemSuperwideStyle: NewsListCellStyleConfiguration,
    val fullWidthTextCompactStyle: NewsListCellStyleConfiguration,
    val fullWidthTextRegularStyle: NewsListCellStyleConfiguration,
    val fullWidthTextSuperwideStyle: NewsListCellStyleConfiguration,
    val smallLeftRightImageCompactStyle: NewsListCellStyleConfiguration,
    val smallLeftRightImageRegularStyle: NewsListCellStyleConfiguration,
    val smallLeftRightImageSuperwideStyle: NewsListCellStyleConfiguration,
    val displayFullWidthImagesInSmallItemsSingleColumn: Boolean,
) : Parcelable {

    /**
     * list_layout_type, e.g. "single_column"; an unknown value gives SINGLE_COLUMN.
     */
    val listLayoutColumnsStyle: NewsListColumnsLayoutStyle
        get() = try {
            NewsListColumnsLayoutStyle.valueOf(layoutType.uppercase(Locale.ROOT))
        } catch (e: IllegalArgumentException) {
            // valueOf throws IllegalArgumentException for a name with no matching constant. That
            // is the only failure caught here.
            NewsListColumnsLayoutStyle.SINGLE_COLUMN
        }

    // The order here must match createFromParcel exactly. Parcel stores no field names, so any
    // mismatch reads values into the wrong fields.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(layoutType)
        parcel.writeInt(listBackgroundColor)
        // A Boolean travels as 1 or 0 and is read back as readInt() == 1.
        parcel.writeInt(if (showSectionTitles) 1 else 0)
        // writeParcelable writes the nested style's class name before the style itself, and
        // readParcelable uses that name with the class loader it is given.
        parcel.writeParcelable(compactStyle, flags)
        parcel.writeParcelable(regularStyle, flags)
        parcel.writeParcelable(bigSuperwideImageStyle, flags)
        parcel.writeParcelable(bigSuperwideNoImageStyle, flags)
        parcel.writeParcelable(bigRegularImageStyle, flags)
        parcel.writeParcelable(bigRegularNoImageStyle, flags)
        parcel.writeParcelable(bigCompactImageStyle, flags)
        parcel.writeParcelable(bigCompactNoImageStyle, flags)
        parcel.writeParcelable(smallCompactStyle, flags)
        parcel.writeParcelable(smallCompactNoImageStyle, flags)
        parcel.writeParcelable(smallRegularStyle, flags)
        parcel.writeParcelable(smallSuperwideStyle, flags)
        parcel.writeParcelable(featuredCompactStyle, flags)
        parcel.writeParcelable(featuredRegularStyle, flags)
        parcel.writeParcelable(featuredSuperwideStyle, flags)
        parcel.writeParcelable(smallGroupItemCompactStyle, flags)
        parcel.writeParcelable(smallGroupItemRegularStyle, flags)
        parcel.writeParcelable(smallGroupItemSuperwideStyle, flags)
        parcel.writeParcelable(fullWidthTextCompactStyle, flags)
        parcel.writeParcelable(fullWidthTextRegularStyle, flags)
        parcel.writeParcelable(fullWidthTextSuperwideStyle, flags)
        parcel.writeParcelable(smallLeftRightImageCompactStyle, flags)
        parcel.writeParcelable(smallLeftRightImageRegularStyle, flags)
        parcel.writeParcelable(smallLeftRightImageSuperwideStyle, flags)
        // The flag written last must also be read last.
        parcel.writeInt(if (displayFullWidthImagesInSmallItemsSingleColumn) 1 else 0)
    }

    // Zero means no file descriptors are written.
    override fun describeContents(): Int = 0

    // Naming the companion CREATOR gives the class the static CREATOR field that Parcelable looks
    // up.
    companion object CREATOR : Parcelable.Creator<NewsListDisplayConfiguration> {
        /**
         * A null style in the parcel throws here rather than building a configuration with a style
         * missing.
         */
        private fun Parcel.cellStyle(): NewsListCellStyleConfiguration =
            readParcelable(NewsListCellStyleConfiguration::class.java.classLoader)!!

        /**
         * A layout string written as null makes the !! throw. Only the fixed constructor positions
         * map the twenty-four same-typed cellStyle reads to their fields, so inserting a style
         * means changing both lists at the same place.
         */
        override fun createFromParcel(parcel: Parcel) = NewsListDisplayConfiguration(
            parcel.readString()!!,
            parcel.readInt(),
            parcel.readInt() == 1,
            parcel.cellStyle(),
            parcel.cellStyle(),
            parcel.cellStyle(),
            parcel.cellStyle(),
            parcel.cellStyle(),
            parcel.cellStyle(),
            parcel.cellStyle(),
            parcel.cellStyle(),
            parcel.cellStyle(),
            parcel.cellStyle(),
            parcel.cellStyle(),
            parcel.cellStyle(),
            parcel.cellStyle(),
            parcel.cellStyle(),
            parcel.cellStyle(),
            parcel.cellStyle(),
            parcel.cellStyle(),
            parcel.cellStyle(),
            parcel.cellStyle(),
            parcel.cellStyle(),
            parcel.cellStyle(),
            parcel.cellStyle(),
            parcel.cellStyle(),
            parcel.cellStyle(),
            parcel.readInt() == 1,
        )

        /**
         * Entries of the new array start as null.
         */
        override fun newArray(size: Int): Array<NewsListDisplayConfiguration?> = arrayOfNulls(size)
    }
}
