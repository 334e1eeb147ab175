/*
 * A single shared listener that turns reader analytics callbacks into `Event`s, tags them with
 * issue attributes, and writes them through the `EventWriter` given to `configure`. Every callback
 * only logs and returns until `configure` has run. When page-view durations are enabled, each
 * page-view event is held as pending with its start time. It is written with a duration in seconds
 * when the next page view arrives, when the reading activity is destroyed, or when
 * `logPendingEvents` is called.
 */
package fi.selbenix.editions.internal.event;

import android.app.Activity;

import fi.selbenix.common.Log;
import fi.selbenix.common.analytics.Event;
import fi.selbenix.maggio.reader.AnalyticsListener;

import java.util.Date;

public enum AnalyticsEventWriter implements AnalyticsListener {
    INSTANCE;

    /**
     * Temporary attribute that carries the page-view start time in milliseconds; it is removed
     * before the event is written.
     */
    private static final String KEY_START_TIME = "start_time";

    private boolean mPageViewIncludesDuration = false;

    private EventWriter mEventWriter;

    /**
     * At most one page view is pending at a time; it is set only from the configured
     * page-navigation path.
     */
    private Event mPendingPageViewEvent;

    private boolean mConfigured = false;

    /**
     * Can be called again, in which case the new settings and writer replace the old ones; a
     * repeat call only logs at debug level.
     */
    public void configure(boolean pageViewIncludesDuration, EventWriter eventWriter) {
        if (mConfigured) {
            Log.debug("Already configured.");
        }
        mPageViewIncludesDuration = pageViewIncludesDuration;
        mEventWriter = eventWriter;
        mConfigured = true;
    }

    private void addPageViewEvent(Event e, Date startTime) {
        mPendingPageViewEvent = e.withAttribute(KEY_START_TIME, startTime.getTime());
    }

    /**
     * Writes the pending page view only if it carries a start time. Duration is whole seconds,
     * truncated; for example, a start of 10000 ms and an end of 13500 ms give 3. A negative
     * duration is logged and the event stays pending, so a later call measures again against its
     * own end time.
     */
    private void sendPendingPageViewEvent(Date endTime) {
        if ((mPendingPageViewEvent != null) && (mPendingPageViewEvent.getAttributes() != null) &&
                    (mPendingPageViewEvent.getAttributes().indexOfKey(KEY_START_TIME) >= 0)) {
            // The `indexOfKey` check above guarantees the key is present, so the value is not null
            // when unboxed to `long`.
            long startTime = (Long)mPendingPageViewEvent.getAttributes().getOrDefault(KEY_START_TIME, null);
            long duration = (endTime.getTime() - startTime) / 1000;
            if (duration < 0) {
                Log.warn("Invalid duration: " + duration);
                return;
            }
            // The start time is dropped from the pending event's attributes so it is not written
            // alongside `PageViewDuration`.
            mPendingPageViewEvent.getAttributes().remove(KEY_START_TIME);
            mEventWriter.write(mPendingPageViewEvent.withAttribute("PageViewDuration", duration));
            mPendingPageViewEvent = null;
        }
    }

    public void logPendingEvents() {
        sendPendingPageViewEvent(new Date());
    }

    /*
     * AnalyticsListener implementation
     */

    // region AnalyticsListener implementation

    @Override
    public void onRotated(AnalyticsInfo info, String orientation) {
        if (!mConfigured) {
            Log.debug("Not configured.");
            return;
        }
        mEventWriter.write(eventWithIssueInfo("Did rotate to orientation", info)
                .withAttribute("Orientation", orientation));
    }

    @Override
    public void onOpenedTOC(AnalyticsInfo info, String orientation) {
        if (!mConfigured) {
            Log.debug("Not configured.");
            return;
        }
        mEventWriter.write(eventWithIssueInfo("Did open TOC list", info)
                .withAttribute("Orientation", orientation));
    }

    @Override
    public void onClosedTOC(AnalyticsInfo info, String orientation) {
        if (!mConfigured) {
            Log.debug("Not configured.");
            return;
        }
        mEventWriter.write(eventWithIssueInfo("Did close TOC list", info)
                .withAttribute("Orientation", orientation));
    }

    @Override
    public void onIssueReadingActivityDestroy(AnalyticsInfo info) {
        if (!mConfigured) {
            Log.debug("Not configured.");
            return;
        }
        // The pending page view is flushed before the destroy event, so its duration ends at the
        // moment of destruction.
        sendPendingPageViewEvent(new Date());
        mEventWriter.write(eventWithIssueInfo("Did destroy reading activity", info));
    }

    @Override
    public void onNavigatedToPage(Activity activity, AnalyticsInfo info, int pageNumberInIssue,
                                  int issuePageCount, String issuePageID, String issuePageTitle,
                                  String issuePageCategory, String pageAnalyticsID, String gesture,
                                  String orientation) {
        if (!mConfigured) {
            Log.debug("Not configured.");
            return;
        }
        Log.verbose("Page number: " + pageNumberInIssue);

        // The page index is zero-based, so `+ 1` writes a one-based number; index 0 becomes "1".
        Event event = eventWithIssueInfo("Did navigate to page", activity, info)
                .withAttribute("Gesture", gesture)
                .withAttribute("Orientation", orientation)
                .withAttribute("IssuePageNumber", Integer.toString(pageNumberInIssue + 1))
                .withAttribute("IssuePageCount", Integer.toString(issuePageCount))
                .withAttribute("IssuePageGuid", issuePageID)
                .withAttribute("IssuePageTitle", issuePageTitle)
                .withAttribute("IssuePageCategory", issuePageCategory)
                .withAttribute("PageAnalyticsID", pageAnalyticsID);

        // The previous page's view is closed at the moment this page opens, and this page then
        // starts its own timing instead of being written now.
        if (mPageViewIncludesDuration) {
            sendPendingPageViewEvent(new Date());
            addPageViewEvent(event, new Date());
        } else {
            mEventWriter.write(event);
        }
    }

    @Override
    public void onNavigatedToThumbnailGrid(AnalyticsInfo info, String gesture, String orientation) {
        if (!mConfigured) {
            Log.debug("Not configured.");
            return;
        }
        Log.verbose("");
        mEventWriter.write(eventWithIssueInfo("Did navigate to page grid view", info)
                .withAttribute("Gesture", gesture)
                .withAttribute("Orientation", orientation));
    }

    @Override
    public void onLinkClicked(AnalyticsInfo info, String issuePageID, String URL) {
        if (!mConfigured) {
            Log.debug("Not configured.");
            return;
        }
        // Unlike the other callbacks, which just omit the issue attributes when `info` is null, a
        // link click without `info` is not recorded.
        if (info == null) {
            Log.debug("AnalyticsInfo is missing.");
            return;
        }
        mEventWriter.write(eventWithIssueInfo("Page did open link", info)
                .withAttribute("IssuePageGuid", issuePageID)
                .withAttribute("URL", URL));
    }

    @Override
    public void onDidStartFillingCrossword(AnalyticsInfo info, int pageNumberInIssue, String issuePageTitle, String issuePageCategory, String pageAnalyticsID, String orientation) {
        if (!mConfigured) {
            Log.debug("Not configured.");
            return;
        }
        // Crossword events are written immediately, whatever the duration setting.
        Event event = eventWithIssueInfo("Did start filling crossword", info)
                .withAttribute("Orientation", orientation)
                .withAttribute("IssuePageNumber", Integer.toString(pageNumberInIssue + 1))
                .withAttribute("IssuePageTitle", issuePageTitle)
                .withAttribute("IssuePageCategory", issuePageCategory)
                .withAttribute("PageAnalyticsID", pageAnalyticsID);
        mEventWriter.write(event);
    }

    // endregion

    /*
     * Private methods
     */

    // region Private methods

    private Event eventWithIssueInfo(String title, AnalyticsInfo info) {
        return eventWithIssueInfo(title, null, info);
    }

    /**
     * The two-argument overload passes a null activity. When `info` is null, the event carries
     * only its title and activity and no issue attributes.
     */
    private Event eventWithIssueInfo(String title, Activity contextActivity, AnalyticsInfo info) {
        Event event = Event.create(title, contextActivity);
        if (info != null) {
            event = event
                    .withAttribute("ProductName", info.getProductName())
                    .withAttribute("IssueName", info.getIssueTitle())
                    .withAttribute("ProductTag", info.getProductTag())
                    .withAttribute("IssueGuid", info.getIssueID());
        }
        return event;
    }

    // endregion

}
