/*
 * Looks names up in a replaceable HashMap that other namespaces can be merged over.
 */
package fi.selbenix.maggio.library.n3k

import java.util.HashMap

class HashMapNamespace(
    values: HashMap<String, Any?>,
) : EvaluationNamespace {
    var values: HashMap<String, Any?> = values
        private set

    constructor() : this(
        HashMap(),
    )

    override operator fun get(name: String): Any? {
        return values[name]
    }

    fun overrideWith(other: MapNamespace) {
        // Merges into a copy, so the constructor's map is untouched; other wins on clashes.
        val new = HashMap(values)
        new.putAll(other.values)
        values = new
    }
}
