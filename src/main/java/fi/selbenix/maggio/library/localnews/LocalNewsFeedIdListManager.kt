package fi.selbenix.maggio.library.localnews

import android.content.Context
import android.preference.PreferenceManager

/**
 * The feeds (news tab identifiers) the user picked for an editable feed tab group, in order. A
 * group the user has not edited shows all of its tabs.
 */
class LocalNewsFeedIdListManager(context: Context) {
    private val preferences = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)

    fun feedIds(groupName: String, groupTabs: List<String>): List<String> {
        val stored = preferences.getString(key(groupName), null) ?: return groupTabs
        return stored.split(SEPARATOR).filter { it.isNotEmpty() && it in groupTabs }
    }

    fun setFeedIds(groupName: String, ids: List<String>) {
        preferences.edit().putString(key(groupName), ids.joinToString(SEPARATOR)).apply()
    }

    private fun key(groupName: String) = "fi.selbenix.maggio.library.localnews.feeds.$groupName"

    private companion object {
        const val SEPARATOR = "\n"
    }
}
