/*
 * Finds a tab group's configuration by name; the name may be null.
 */
package fi.selbenix.maggio.library.model

interface TabGroupConfigProvider {
    fun getGroupConfig(groupName: String?): TabGroupConfig?
}
