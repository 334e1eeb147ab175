package fi.selbenix.maggio.library.n3k

/** Puts every item with an id (children of stylings too) under its id. */
internal fun addDisplayItems(item: DisplayItem, names: MutableMap<String, Any?>) {
    item.nodeId?.let { names[it] = item }
    if (item is DisplayItem.Styling) {
        item.children.forEach { addDisplayItems(it, names) }
    }
}

/** Writes an item's place and size into `self` of the namespace. */
internal fun addToSelf(ns: SplitNamespace, size: Size, origin: LayoutPoint, parentInArticle: LayoutPoint) {
    ns.modifySelf { self ->
        self["x"] = origin.x
        self["y"] = origin.y
        self["width"] = size.width
        self["height"] = size.height
        self["xInArticle"] = parentInArticle.x + origin.x
        self["yInArticle"] = parentInArticle.y + origin.y
    }
}

/** The positioned item with the id, searched depth-first among the children. */
internal fun squeezableItem(id: String, children: List<PositionedItem>): PositionedItem? {
    for (child in children) {
        if (child.displayItem.nodeId == id) return child
        squeezableItem(id, child.children)?.let { return it }
    }
    return null
}

/** One map of the log context stack; later maps win on equal keys. */
internal fun flatten(contexts: List<Map<String, Any>>): Map<String, Any> {
    val result = LinkedHashMap<String, Any>()
    contexts.forEach { result.putAll(it) }
    return result
}
