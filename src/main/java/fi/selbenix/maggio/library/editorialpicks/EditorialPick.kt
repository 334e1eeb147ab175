package fi.selbenix.maggio.library.editorialpicks

/**
 * A page of an e-paper issue picked by the editors; choosing it opens the issue at that page
 * (1-based).
 */
data class EditorialPick(
    val maggioGuid: String,
    val pageNumber: Int,
)
