package fi.selbenix.maggio.library.notifications

/**
 * What the latest push message pointed at, until the launch screen clears it.
 */
object LatestNotificationTypeHolder {
    enum class Type { ARTICLE, ISSUE, OTHER }

    var latestType: Type? = null
        private set

    fun receivedData(data: Map<String, String>) {
        latestType = when {
            data[NotificationAlertDescription.ARTICLE_ID_KEY] != null -> Type.ARTICLE
            data[NotificationIssueDownloader.ISSUE_ID_KEY] != null -> Type.ISSUE
            else -> Type.OTHER
        }
    }

    fun clear() {
        latestType = null
    }
}
