/*
 * Holds tab configurations in one process-wide, insertion-ordered map that Java code can reach
 * statically.
 */
package fi.selbenix.maggio.library.model

object CurrentTabListHolder {
    @JvmStatic
    var tabsConfiguration: Map<String, Array<TabConfiguration>> = LinkedHashMap()
}
