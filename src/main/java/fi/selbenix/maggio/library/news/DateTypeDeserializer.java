/*
 * Turns a JSON string into a Date by trying a fixed series of patterns until one parses.
 * deserialize asks parseRFC822Date first and then parseISO8601DateOnlyDate, and both go through
 * parse with formatters from DateFormatProvider. When nothing matches, the result is null rather
 * than an exception.
 */
package fi.selbenix.maggio.library.news;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import fi.selbenix.common.DateFormatProvider;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Deserializes an RFC 822 date into a Java Date object.
 * <p>
 * Some special cases of this are supported:
 * <p>
 * <ul>
 * <li> Timezone may or may not be specified</li>
 * <li> Optional weekday specifier</li>
 * </ul>
 */
public class DateTypeDeserializer implements JsonDeserializer<Date> {

    /**
     * Swallows ParseException and returns null, which lets callers chain fallbacks with plain null
     * checks.
     */
    private Date parse(String format, String dateString) {
        SimpleDateFormat dateFormat = DateFormatProvider.INSTANCE.dateFormat(format);
        try {
            return dateFormat.parse(dateString);
        } catch (ParseException e) {
            return null;
        }
    }

    private Date parseISO8601DateOnlyDate(String dateString) {
        return parse("yyyy-MM-dd", dateString);
    }

    private Date parseRFC822Date(String dateString) {
        Date date;

        if (dateString.contains(",")) {
            // We have a weekday specifier
            date = parse("EEE, d MMM y HH:mm:ss zzz", dateString);
            // Patterns with a zone come before those without because DateFormat.parse(String) need
            // not consume the whole text, so "HH:mm:ss" alone would accept "... 10:30:00 GMT" and
            // silently drop the zone.
            if (date == null) {
                date = parse("EEE, d MMM y HH:mm zzz", dateString);
            }
            if (date == null) {
                date = parse("EEE, d MMM y HH:mm:ss", dateString);
            }
            if (date == null) {
                date = parse("EEE, d MMM y HH:mm", dateString);
            }
        } else {
            // No weekday specifier
            date = parse("d MMM y HH:mm:ss zzz", dateString);
            if (date == null) {
                date = parse("d MMM y HH:mm zzz", dateString);
            }
            if (date == null) {
                date = parse("d MMM y HH:mm:ss", dateString);
            }
            if (date == null) {
                date = parse("d MMM y HH:mm", dateString);
            }
        }
        return date;
    }

    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

        String dateString = json.getAsString();

        Date date = parseRFC822Date(dateString);

        // Reached for strings like "2020-05-01", which fail every RFC pattern.
        if (date == null) {
            date = parseISO8601DateOnlyDate(dateString);
        }
        return date;
    }

}
