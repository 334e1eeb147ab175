package fi.selbenix.common

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Date formats for data from the servers. SimpleDateFormat is not thread safe, so each thread
 * gets its own instances.
 */
object DateFormatProvider {
    private val formats = ThreadLocal.withInitial { HashMap<String, SimpleDateFormat>() }

    /**
     * ISO 8601 forms with a zone: "2020-01-31T06:00:00+02:00", "...Z", with or without millis.
     */
    private val zonedPatterns = listOf(
        "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
        "yyyy-MM-dd'T'HH:mm:ssXXX",
        "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
        "yyyy-MM-dd'T'HH:mm:ssZ",
    )

    fun dateFormat(format: String): SimpleDateFormat =
        formats.get()!!.getOrPut(format) { SimpleDateFormat(format, Locale.US).apply { isLenient = false } }

    fun parseWithTimeZone(dateString: String?): Date? {
        if (dateString == null) return null
        for (pattern in zonedPatterns) {
            try {
                return dateFormat(pattern).parse(dateString)
            } catch (e: ParseException) {
                // try the next form
            }
        }
        Log.warn("Unparseable date: $dateString")
        return null
    }
}
