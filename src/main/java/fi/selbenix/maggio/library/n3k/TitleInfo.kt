/*
 * Exposes a title's fields to expressions by name and turns its type into a string tag.
 */
package fi.selbenix.maggio.library.n3k

data class TitleInfo(
    val title: String,
    val subtitle: String?,
    val brandImage: String?,
    val type: TitleType,
    val articleInfo: ArticleInfo
) : EvaluationNamespace {
    override fun get(name: String): Any? {
        // Names other than the five listed give null.
        return when (name) {
            "articleInfo" -> articleInfo
            "title" -> title
            "subtitle" -> subtitle
            "brandImage" -> brandImage
            "type" -> when (type) {
                TitleType.COLLECTION -> "collection"
                TitleType.SMALL_LIST_GROUP -> "smallListGroup"
                TitleType.CAROUSEL -> "carousel"
            }
            else -> null
        }
    }
}
