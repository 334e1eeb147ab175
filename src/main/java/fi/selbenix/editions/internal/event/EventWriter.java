package fi.selbenix.editions.internal.event;

import fi.selbenix.common.analytics.Event;

/**
 * Where the reader's analytics events are written.
 */
public interface EventWriter {
    void write(Event event);
}
