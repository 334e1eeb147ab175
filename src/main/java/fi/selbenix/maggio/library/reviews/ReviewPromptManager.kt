/*
 * shouldDisplayPrompt compares the tracker's counts and last prompt time with the config.
 * opportunityToDisplayPrompt calls it with the current time, records the prompt and shows a
 * dialog. The companion keeps one manager, built by configure and read through
 * getConfiguredInstance.
 */
package fi.selbenix.maggio.library.reviews

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import fi.kymensanomat.android.R
import java.util.concurrent.TimeUnit

/**
 * Asks for a store review once the configured launches and read issues are reached, at most once
 * per configured number of days.
 */
class ReviewPromptManager(private val config: ReviewPromptConfig, val tracker: ReviewPromptTracker) {

    fun shouldDisplayPrompt(now: Long): Boolean {
        if (tracker.appLaunches < config.minAppLaunches || tracker.issuesRead < config.minIssuesRead) {
            return false
        }
        val lastPrompt = tracker.lastPromptDate
        // Zero means the prompt was never shown. With 30 days between prompts, now must be at
        // least 2,592,000,000 ms past the last prompt.
        return lastPrompt == 0L || now - lastPrompt >= TimeUnit.DAYS.toMillis(config.daysBetweenPrompts.toLong())
    }

    fun opportunityToDisplayPrompt(activity: Activity) {
        val now = System.currentTimeMillis()
        if (!shouldDisplayPrompt(now)) {
            return
        }
        // Recorded before the dialog shows, so the interval restarts whatever the user chooses.
        tracker.onPromptShown(now)
        AlertDialog.Builder(activity)
            .setMessage(R.string.ui_review_prompt_message)
            .setPositiveButton(R.string.ui_review_prompt_rate) { _, _ ->
                val uri = Uri.parse("market://details?id=" + activity.packageName)
                val intent = Intent(Intent.ACTION_VIEW, uri)
                // If no app handles the market URI, the tap does nothing.
                if (intent.resolveActivity(activity.packageManager) != null) {
                    activity.startActivity(intent)
                }
            }
            .setNegativeButton(R.string.ui_review_prompt_later, null)
            .show()
    }

    companion object {
        private var configuredInstance: ReviewPromptManager? = null

        fun getConfiguredInstance(): ReviewPromptManager? = configuredInstance

        /**
         * Called after each config sync; without a review_prompt config there is no manager.
         */
        fun configure(config: ReviewPromptConfig?, tracker: ReviewPromptTracker) {
            // A null config leaves no manager, so getConfiguredInstance then returns null.
            configuredInstance = config?.let { ReviewPromptManager(it, tracker) }
        }
    }
}
