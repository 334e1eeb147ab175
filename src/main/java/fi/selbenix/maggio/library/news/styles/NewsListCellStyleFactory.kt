/*
 * Holds a prebuilt NewsListCellStyle for each list layout variant. All of them are built eagerly,
 * in field order, when the factory is constructed. Since every NewsListCellStyle builds its own
 * text styles in its constructor, creating this factory creates all of those too. A variant
 * combines a cell kind with a width class (compact, regular or superwide). Some variants also
 * split on whether an image is shown.
 */
package fi.selbenix.maggio.library.news.styles

import fi.selbenix.maggio.library.news.configuration.NewsListDisplayConfiguration

/**
 * The cell styles of a news list, one per cell kind and width class, made once from its display
 * configuration.
 */
class NewsListCellStyleFactory(configuration: NewsListDisplayConfiguration) {
    /**
     * These two fields have no kind prefix in their names; they read compactStyle and
     * regularStyle.
     */
    val compactCellStyle: NewsListCellStyle = NewsListCellStyle(configuration.compactStyle)
    val regularCellStyle: NewsListCellStyle = NewsListCellStyle(configuration.regularStyle)
    /**
     * Big cells have a separate style with and without an image for each of the three width
     * classes.
     */
    val bigCompactImageCellStyle: NewsListCellStyle = NewsListCellStyle(configuration.bigCompactImageStyle)
    val bigCompactNoImageCellStyle: NewsListCellStyle = NewsListCellStyle(configuration.bigCompactNoImageStyle)
    val bigRegularImageCellStyle: NewsListCellStyle = NewsListCellStyle(configuration.bigRegularImageStyle)
    val bigRegularNoImageCellStyle: NewsListCellStyle = NewsListCellStyle(configuration.bigRegularNoImageStyle)
    val bigSuperwideImageCellStyle: NewsListCellStyle = NewsListCellStyle(configuration.bigSuperwideImageStyle)
    val bigSuperwideNoImageCellStyle: NewsListCellStyle = NewsListCellStyle(configuration.bigSuperwideNoImageStyle)
    /**
     * Featured cells do not split on image; each width class has a single style.
     */
    val featuredCompactCellStyle: NewsListCellStyle = NewsListCellStyle(configuration.featuredCompactStyle)
    val featuredRegularCellStyle: NewsListCellStyle = NewsListCellStyle(configuration.featuredRegularStyle)
    val featuredSuperwideCellStyle: NewsListCellStyle = NewsListCellStyle(configuration.featuredSuperwideStyle)
    /**
     * The field names add "Item" that the configuration names lack: each field reads
     * fullWidthText…Style.
     */
    val fullWidthTextItemCompactCellStyle: NewsListCellStyle = NewsListCellStyle(configuration.fullWidthTextCompactStyle)
    val fullWidthTextItemRegularCellStyle: NewsListCellStyle = NewsListCellStyle(configuration.fullWidthTextRegularStyle)
    val fullWidthTextItemSuperwideCellStyle: NewsListCellStyle = NewsListCellStyle(configuration.fullWidthTextSuperwideStyle)
    val smallCompactCellStyle: NewsListCellStyle = NewsListCellStyle(configuration.smallCompactStyle)
    /**
     * Only the compact small cell has a no-image variant; the small regular and superwide styles
     * do not split on image.
     */
    val smallCompactNoImageCellStyle: NewsListCellStyle = NewsListCellStyle(configuration.smallCompactNoImageStyle)
    val smallRegularCellStyle: NewsListCellStyle = NewsListCellStyle(configuration.smallRegularStyle)
    val smallSuperwideCellStyle: NewsListCellStyle = NewsListCellStyle(configuration.smallSuperwideStyle)
    val smallGroupItemCompactCellStyle: NewsListCellStyle = NewsListCellStyle(configuration.smallGroupItemCompactStyle)
    val smallGroupItemRegularCellStyle: NewsListCellStyle = NewsListCellStyle(configuration.smallGroupItemRegularStyle)
    val smallGroupItemSuperwideCellStyle: NewsListCellStyle = NewsListCellStyle(configuration.smallGroupItemSuperwideStyle)
    /**
     * These field names use "Item" where the configuration names use "Image":
     * smallLeftRightItem…Style reads smallLeftRightImage…Style.
     */
    val smallLeftRightItemCompactStyle: NewsListCellStyle = NewsListCellStyle(configuration.smallLeftRightImageCompactStyle)
    val smallLeftRightItemRegularStyle: NewsListCellStyle = NewsListCellStyle(configuration.smallLeftRightImageRegularStyle)
    val smallLeftRightItemSuperwideStyle: NewsListCellStyle = NewsListCellStyle(configuration.smallLeftRightImageSuperwideStyle)
}
