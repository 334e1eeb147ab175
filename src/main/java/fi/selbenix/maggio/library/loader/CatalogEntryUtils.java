package fi.selbenix.maggio.library.loader;

import fi.selbenix.common.DateFormatProvider;
import fi.selbenix.editions.internal.catalog.CatalogEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Filters catalog entries for secondary products that are distributed only on their publish date.
 */
public class CatalogEntryUtils {

    /**
     * Returns list of filtered issues. Issues whose product tag is one of the given secondary
     * products are kept only if they are published on the same date as currentDate; all other
     * issues are kept as they are.
     *
     * @param issues                                  List of issues
     * @param publishDateAdditionalSecondaryProducts  String array of product tags that contain secondary product distribution
     * @param issuePublishDateTimezone                TimeZone that determines when one issue is published
     * @param currentDate                             Filter all news issues that are published on a same date as currentDate
     * @return                                        List of filtered issues
     */
    public static List<CatalogEntry> filterIssuesByTagOrDate(final List<CatalogEntry> issues,
                                                             final String[] publishDateAdditionalSecondaryProducts,
                                                             final String issuePublishDateTimezone,
                                                             final Date currentDate) {
        // The product array must not be null. The order of issues is kept in the result.
        List<?> publishDateSecondaryProductFilters = Arrays.asList(publishDateAdditionalSecondaryProducts);
        ArrayList<CatalogEntry> filteredIssues = new ArrayList<>();

        // Both calendars use the issue publish time zone, so "same day" means the calendar day in
        // that zone. An unknown zone ID resolves to GMT. For example, with a UTC+2 zone, an issue
        // stamped 23:30 UTC counts as the next day.
        Calendar filterCalendar = Calendar.getInstance(TimeZone.getTimeZone(issuePublishDateTimezone));
        filterCalendar.setTime(currentDate);

        // One calendar is reused for every entry to avoid allocating per issue.
        Calendar entryCalendar = Calendar.getInstance(TimeZone.getTimeZone(issuePublishDateTimezone));

        for (CatalogEntry entry : issues) {
            // Filter on date only if the catalog entry falls under any of the additional secondary product filters.
            if (publishDateSecondaryProductFilters.contains(entry.getProductTag())) {
                Date date = DateFormatProvider.INSTANCE.parseWithTimeZone(entry.getPublishDateString());
                if (date == null) continue;
                entryCalendar.setTime(date);
                // Compares year, month and day of month only. The time of day is ignored.
                if (filterCalendar.get(Calendar.YEAR) == entryCalendar.get(Calendar.YEAR)
                    && filterCalendar.get(Calendar.MONTH) == entryCalendar.get(Calendar.MONTH)
                    && filterCalendar.get(Calendar.DATE) == entryCalendar.get(Calendar.DATE)) {
                    filteredIssues.add(entry);
                }
            } else {
                // Entries outside the secondary product tags are always kept, whatever their date.
                filteredIssues.add(entry);
            }
        }
        return filteredIssues;
    }
}
