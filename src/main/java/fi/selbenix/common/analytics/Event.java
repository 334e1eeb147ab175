/*
 * Builds analytics events: create starts with an empty attribute map, and each withAttribute
 * copies that map, adds one key and returns a new Event with the same title and activity.
 */
package fi.selbenix.common.analytics;

import android.app.Activity;

import androidx.collection.ArrayMap;

import java.lang.ref.WeakReference;

/**
 * An analytics event: a title and its attributes. withAttribute returns a new event, so an event
 * already handed on is not changed by later additions.
 */
public class Event {
    private final String mTitle;
    /**
     * The activity is held weakly, so a queued event does not keep it alive; getContextActivity
     * returns null once the activity is collected.
     */
    private final WeakReference<Activity> mContextActivity;
    private final ArrayMap<String, Object> mAttributes;

    private Event(String title, Activity contextActivity, ArrayMap<String, Object> attributes) {
        mTitle = title;
        mContextActivity = contextActivity == null ? null : new WeakReference<>(contextActivity);
        mAttributes = attributes;
    }

    public static Event create(String title) {
        return create(title, null);
    }

    public static Event create(String title, Activity contextActivity) {
        return new Event(title, contextActivity, new ArrayMap<>());
    }

    public Event withAttribute(String key, Object value) {
        // Copying first leaves this event's map untouched; if the key already exists, only the
        // copy is overwritten.
        ArrayMap<String, Object> attributes = new ArrayMap<>(mAttributes);
        attributes.put(key, value);
        // This passes the current referent, so if the activity is already gone, the new event
        // holds no reference at all.
        return new Event(mTitle, getContextActivity(), attributes);
    }

    public String getTitle() {
        return mTitle;
    }

    public Activity getContextActivity() {
        return mContextActivity == null ? null : mContextActivity.get();
    }

    public ArrayMap<String, Object> getAttributes() {
        return mAttributes;
    }

    @Override
    public String toString() {
        return "Event{" + mTitle + ", " + mAttributes + "}";
    }
}
