@file:JvmName("GroupId")
package fi.selbenix.maggio.library.model

/**
 * Key of a tab group's swiper; tabs outside any group share the default key.
 */
const val DEFAULT_GROUP_ID = "_default_"

fun groupIdOrDefault(groupName: String?): String = groupName ?: DEFAULT_GROUP_ID

@JvmName("groupIdOrDefaultExtension")
fun String?.groupIdOrDefault(): String = groupIdOrDefault(this)
