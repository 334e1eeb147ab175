/*
 * Builds analytics events for push-notification settings and subscription state and writes each
 * through LibraryAnalytics. Every function creates an event named by one of the constants below,
 * attaches its attributes under the matching key constants, and writes it at once, with no state
 * kept between calls.
 */
package fi.selbenix.maggio.library.analytics

import fi.selbenix.common.analytics.Event
import fi.selbenix.maggio.library.event.LibraryAnalytics

internal fun onMasterSwitchChange(enabled: Boolean) {
    val event = Event.create(PUSH_NOTIFICATIONS_MASTER_SWITCH_CHANGED)
        .withAttribute(PUSH_NOTIFICATION_MASTER_STATE, enabled)
    LibraryAnalytics.write(event)
}

internal fun onTopicDidChangeSelection(topicId: String, selected: Boolean) {
    val event = Event.create(PUSH_NOTIFICATIONS_TOPIC_SWITCH_CHANGED)
        .withAttribute(PUSH_NOTIFICATION_TOPIC_ID, topicId)
        .withAttribute(PUSH_NOTIFICATION_TOPIC_STATE, selected)
    LibraryAnalytics.write(event)
}

internal fun sendNotificationsSubscriptionStatus(
    notificationToken: String,
    topicIds: Array<String>?
) {
    val event = Event.create(PUSH_NOTIFICATIONS_SUBSCRIPTION_STATUS)
        .withAttribute(PUSH_NOTIFICATION_TOKEN, notificationToken)
        .withAttribute(PUSH_NOTIFICATION_SUBSCRIBED_TOPICS, topicsToString(topicIds))
    LibraryAnalytics.write(event)
}

/**
 * Sorting makes the value independent of input order, so ["b","a"] and ["a","b"] both give "a,b".
 * Both a null array and an empty array give an empty string.
 */
private fun topicsToString(topicIds: Array<String>?): String =
    topicIds?.let {
        it.sortedArray().joinToString(",")
    } ?: ""

/**
 * These constants are public at top level while the writer functions are internal, so other
 * modules can read the event and attribute names.
 */
const val PUSH_NOTIFICATIONS_MASTER_SWITCH_CHANGED: String = "Push notifications: master switch changed"
const val PUSH_NOTIFICATION_MASTER_STATE: String = "PushNotificationMasterState"
const val PUSH_NOTIFICATIONS_TOPIC_SWITCH_CHANGED: String = "Push notifications: topic switch changed"
const val PUSH_NOTIFICATION_TOPIC_ID: String = "PushNotificationTopicID"
const val PUSH_NOTIFICATION_TOPIC_STATE: String = "PushNotificationTopicState"
const val PUSH_NOTIFICATIONS_SUBSCRIPTION_STATUS: String = "Push notifications: subscription status"
const val PUSH_NOTIFICATION_TOKEN: String = "PushNotificationToken"
const val PUSH_NOTIFICATION_SUBSCRIBED_TOPICS: String = "PushNotificationSubscribedTopics"
