/*
 * Defines private string keys for tracking app launches, issues read and the date of the last
 * review prompt.
 */
package fi.selbenix.maggio.library.reviews;

public final class ReviewPromptTrackerKt {
    private static final String APP_LAUNCHES_KEY = "richie.review_prompt.app_launches";
    private static final String ISSUES_READ_KEY = "richie.review_prompt.issues_read";
    private static final String LAST_PROMPT_DATE_KEY = "richie.review_prompt.last_prompt_date";
}
