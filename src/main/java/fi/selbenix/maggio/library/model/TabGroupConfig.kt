package fi.selbenix.maggio.library.model

import com.google.gson.annotations.SerializedName

/**
 * One entry of the config's tab_groups: a bottom-bar tab holding a group of tabs, an editable
 * feed or a search. A missing type is a group.
 */
class TabGroupConfig(
    @SerializedName("name")
    val name: String,
    @SerializedName("icon")
    val icon: String,
    @SerializedName("tabs")
    val tabs: ArrayList<String>?,
    @SerializedName("search_base_url")
    val searchBaseUrl: String?,
    @SerializedName("search_feed_id")
    val searchFeedId: String?,
    @SerializedName("type")
    private val rawType: Type?
) {
    val type: Type
        get() = rawType ?: Type.GROUP

    enum class Type {
        @SerializedName("group")
        GROUP,
        @SerializedName("editable_feed")
        EDITABLE_FEED,
        @SerializedName("search")
        SEARCH
    }
}
