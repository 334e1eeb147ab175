/*
 * Keeps all state in the given SharedPreferences. The getters read values with 0 as the default,
 * and the on-methods write values back asynchronously with apply.
 */
package fi.selbenix.maggio.library.reviews

import android.content.SharedPreferences

/**
 * Counts app launches and read issues, and remembers when the review prompt was last shown.
 */
class ReviewPromptTracker(private val preferences: SharedPreferences) {

    val appLaunches: Int
        get() = preferences.getInt(APP_LAUNCHES_KEY, 0)

    val issuesRead: Int
        get() = preferences.getInt(ISSUES_READ_KEY, 0)

    val lastPromptDate: Long
        get() = preferences.getLong(LAST_PROMPT_DATE_KEY, 0L)

    fun onAppLaunch() {
        // Reads the current count and stores one more: with no stored value, the first call stores
        // 1 and the second stores 2.
        preferences.edit().putInt(APP_LAUNCHES_KEY, appLaunches + 1).apply()
    }

    fun onUserOpenIssue() {
        preferences.edit().putInt(ISSUES_READ_KEY, issuesRead + 1).apply()
    }

    fun onPromptShown(now: Long) {
        // lastPromptDate reads 0 until this is first called.
        preferences.edit().putLong(LAST_PROMPT_DATE_KEY, now).apply()
    }

    companion object {
        // The same keys as ReviewPromptTrackerKt.
        private const val APP_LAUNCHES_KEY = "richie.review_prompt.app_launches"
        private const val ISSUES_READ_KEY = "richie.review_prompt.issues_read"
        private const val LAST_PROMPT_DATE_KEY = "richie.review_prompt.last_prompt_date"
    }
}
