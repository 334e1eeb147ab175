package fi.selbenix.maggio.library.news

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Formats an article's date for lists and layouts.
 */
interface NewsArticleDateFormatting {
    fun formatDate(article: NewsArticle): String
}

/**
 * Today's dates show the time only, older ones the day and the time; 24-hour or 12-hour clock as
 * the device is set.
 */
class DateFormatter(private val is24HourFormat: Boolean) {
    fun format(date: Date, now: Date = Date()): String {
        val time = if (is24HourFormat) "HH:mm" else "h:mm a"
        val pattern = if (sameDay(date, now)) time else "d.M.yyyy $time"
        return SimpleDateFormat(pattern, Locale.getDefault()).format(date)
    }

    private fun sameDay(a: Date, b: Date): Boolean {
        val ca = Calendar.getInstance().apply { time = a }
        val cb = Calendar.getInstance().apply { time = b }
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR) && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR)
    }
}

/**
 * Uses the updated date when the article has one, else its date; empty without either.
 */
class NewsArticleDateFormatter(private val dateFormatter: DateFormatter) : NewsArticleDateFormatting {
    override fun formatDate(article: NewsArticle): String =
        (article.updatedDate ?: article.date)?.let { dateFormatter.format(it) } ?: ""
}
