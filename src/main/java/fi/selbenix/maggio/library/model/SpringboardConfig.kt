package fi.selbenix.maggio.library.model

import com.google.gson.annotations.SerializedName

/**
 * A tab's springboard_config. The legacy springboard_tabs list gives only the tabs.
 */
data class SpringboardConfig(
    @SerializedName("tabs")
    val tabs: List<String>?,
    @SerializedName("title")
    val title: String?,
    @SerializedName("subtitle")
    val subtitle: String?,
    @SerializedName("editorial_picks_title")
    val editorialPicksTitle: String?,
    @SerializedName("latest_issues_title")
    val latestIssuesTitle: String?,
    @SerializedName("background_color")
    val backgroundColor: String?
)
