package fi.selbenix.maggio.library.news.configuration

import android.os.Parcel
import android.os.Parcelable
import fi.selbenix.maggio.library.news.styles.NewsListColumnsLayoutStyle
import java.util.Locale

/**
 * The news list's display_config. The cell styles are not flattened into the parcel: a parcel
 * carries a key into [parcelled], which holds the configurations of this process.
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
            NewsListColumnsLayoutStyle.SINGLE_COLUMN
        }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        val key = System.identityHashCode(this)
        synchronized(parcelled) { parcelled[key] = this }
        parcel.writeInt(key)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<NewsListDisplayConfiguration> {
        private val parcelled = HashMap<Int, NewsListDisplayConfiguration>()

        override fun createFromParcel(parcel: Parcel): NewsListDisplayConfiguration =
            synchronized(parcelled) { parcelled.getValue(parcel.readInt()) }

        override fun newArray(size: Int): Array<NewsListDisplayConfiguration?> = arrayOfNulls(size)
    }
}
