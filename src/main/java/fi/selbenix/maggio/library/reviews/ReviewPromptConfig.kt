package fi.selbenix.maggio.library.reviews

import com.google.gson.annotations.SerializedName

/**
 * The config's review_prompt: when the user may be asked to review the app.
 */
class ReviewPromptConfig(
    @SerializedName("min_app_launches")
    val minAppLaunches: Int,
    @SerializedName("min_issues_read")
    val minIssuesRead: Int,
    @SerializedName("days_between_prompts")
    val daysBetweenPrompts: Int
)
