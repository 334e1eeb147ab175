package fi.selbenix.maggio.library.n3k

/** Sets the image's available height (if not null) and width in the namespace. */
internal class ImageItemNamespaceLambda(
    private val availableHeight: Number?,
    private val availableWidth: Number,
) : (MutableMap<String, Any?>) -> Unit {

    override operator fun invoke(namespace: MutableMap<String, Any?>) {
        // A null height leaves any existing "availableHeight" entry in place rather than removing
        // it.
        availableHeight?.let { namespace["availableHeight"] = it }
        namespace["availableWidth"] = availableWidth
    }

}
