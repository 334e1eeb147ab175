/*
 * Writes availableWidth, and availableHeight only when it is known, into a mutable
 * expression-namespace map.
 */
package fi.selbenix.maggio.library.n3k

internal class ThrowingStylingItemNamespace(private val availableHeight: Double?, private val availableWidth: Double): (MutableMap<String, Any?>) -> Unit {
    override fun invoke(ns: MutableMap<String, Any?>) {
        availableHeight?.let {
            ns.put("availableHeight", availableHeight)
        }
        ns.put("availableWidth", availableWidth)
    }
}
