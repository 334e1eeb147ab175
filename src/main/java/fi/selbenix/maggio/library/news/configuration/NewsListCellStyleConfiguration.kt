package fi.selbenix.maggio.library.news.configuration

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
)
