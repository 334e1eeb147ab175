package fi.selbenix.maggio.library.notifications

/**
 * Message keys that name an issue to open (and its page).
 */
object NotificationIssueDownloader {
    const val ISSUE_ID_KEY = "issue_id"
    const val PAGE_KEY = "page"

    @JvmStatic
    val dataKeys: Array<String> = arrayOf(ISSUE_ID_KEY, PAGE_KEY)
}

/**
 * Message keys of the alert shown for a message, and of the article it opens.
 */
object NotificationAlertDescription {
    const val TITLE_KEY = "title"
    const val BODY_KEY = "body"
    const val ARTICLE_ID_KEY = "article_id"

    @JvmStatic
    val dataKeys: Array<String> = arrayOf(TITLE_KEY, BODY_KEY, ARTICLE_ID_KEY)
}
