/*
 * Turns a launch intent from a tapped push notification into navigation. The order of steps
 * matters. The bundle is first checked and processed by the NotificationsManager, then the ids are
 * read. Next, the task_id, alert and issue keys are removed from the intent before anything opens.
 * Opening is delegated to an article opener, the remote presenter or the issue callbacks passed
 * in.
 */
package fi.selbenix.maggio.library.notifications

import android.app.Activity
import android.content.Intent
import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.editions.internal.catalog.IssueCatalogHolder
import fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.news.NewsArticleOpener
import fi.selbenix.maggio.library.news.PushNewsArticleProvider
import fi.selbenix.maggio.library.news.analytics.PageViewEventListener
import fi.selbenix.maggio.library.news.remote.NewsRemoteArticlePresenter
import java.util.UUID

/**
 * Opens what a tapped push notification points at: its extras (see NotificationDataForwarder)
 * are processed as a message, then an article_id opens the article, an issue_id the issue (at
 * page when given). The extras are removed so the intent is handled once.
 */
class NotificationIntentChecker(
    private val activity: Activity,
    private val newsArticleProvider: PushNewsArticleProvider?,
    private val userProfile: UserProfile,
    private val localeContext: LocaleContext,
    private val notificationsManager: NotificationsManager,
    private val appConfig: AppConfig?,
    private val openIssueAtPage: (CatalogEntry, Int) -> Unit,
    private val showIssue: (CatalogEntry) -> Unit,
    private val issueAccessInformationProvider: IssueAccessInformationProvider,
    private val remoteArticlePresenter: NewsRemoteArticlePresenter?,
) {
    fun checkIntent(intent: Intent?) {
        // A null intent, or one without extras, does nothing.
        val extras = intent?.extras ?: return
        // A bundle the manager does not accept is left as it is, including its extras.
        if (!notificationsManager.checkNotificationFromBundle(extras)) return
        notificationsManager.processMessage(extras)

        val articleId = extras.getString(NotificationAlertDescription.ARTICLE_ID_KEY)
        val issueId = extras.getString(NotificationIssueDownloader.ISSUE_ID_KEY)
        // A page that is missing or not a decimal integer becomes null, so the issue is shown
        // without a page. For example, "12" opens page 12, while "x" just shows the issue.
        val page = extras.getString(NotificationIssueDownloader.PAGE_KEY)?.toIntOrNull()
        (listOf("task_id") + NotificationAlertDescription.dataKeys + NotificationIssueDownloader.dataKeys).forEach { intent.removeExtra(it) }

        // An article id takes precedence: when both keys are present, the issue id is ignored.
        if (articleId != null) {
            // A local opener is used when a factory exists. Otherwise the remote presenter is the
            // fallback, and when that is also null nothing opens. Its completion result is
            // ignored.
            val opener = NewsArticleOpener.factory?.newArticleOpener()
            if (opener != null) {
                opener.openArticleId(articleId, null, PageViewEventListener.PageViewEventNavigationSource.PUSH_NOTIFICATION, false, true, null)
            } else {
                remoteArticlePresenter?.presentArticleWidthId(
                    articleId, activity, PageViewEventListener.PageViewEventNavigationSource.PUSH_NOTIFICATION,
                    true, userProfile, null
                ) { }
            }
        } else if (issueId != null) {
            // A malformed UUID, a missing catalog or an id that is not in the catalog ends the
            // check without opening anything.
            val uuid = try { UUID.fromString(issueId) } catch (e: IllegalArgumentException) { return }
            val entry: CatalogEntry = IssueCatalogHolder.INSTANCE.issueCatalog?.issue(uuid) ?: return
            if (page != null) openIssueAtPage(entry, page) else showIssue(entry)
        }
    }
}
