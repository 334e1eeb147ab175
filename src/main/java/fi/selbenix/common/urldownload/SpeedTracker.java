/*
 * Estimates download speed in bytes per second from a sliding window of samples, each a timestamp
 * plus a cumulative byte count. addCurrentByteCount stamps each sample with the elapsed-realtime
 * clock. It drops a sample that comes sooner than the minimum time delta after the last kept one,
 * or that goes back in time or in bytes. After each add, samples older than the window duration,
 * measured from the new sample, are pruned from the front. getCurrentSpeed divides the byte
 * difference between the oldest and newest kept samples by their time difference.
 */
package fi.selbenix.common.urldownload;

import android.os.SystemClock;

import fi.selbenix.common.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks the download speed.
 */
public class SpeedTracker {
    /**
     * A simple data container for tracking speed.
     */
    public class DataPoint {
        /**
         * Treated as a cumulative count, so speed comes from the difference between two samples.
         */
        private long mByteValue;
        private long mTimestampMillis;

        public long getByteValue() {
            return mByteValue;
        }

        public long getTimestamp() {
            return mTimestampMillis;
        }

        /**
         * Rejects a non-positive timestamp or a negative byte count; being private, samples are
         * built only inside this tracker.
         */
        private DataPoint(long timestampMillis, long byteValue) {
            if (timestampMillis <= 0) {
                throw new IllegalArgumentException("Timestamp must be positive");
            }
            if (byteValue < 0) {
                throw new IllegalArgumentException("Byte value must be non-negative");
            }
            mTimestampMillis = timestampMillis;
            mByteValue = byteValue;
        }
    }

    /**
     * Milliseconds per second, used to turn timestamp differences into seconds.
     */
    private static final double TIMESTAMP_TO_SECONDS = 1000;

    /**
     * Kept in ascending timestamp order, oldest first; the pruning loop depends on this order to
     * stop early.
     */
    private List<DataPoint> mDataPoints = new ArrayList<>();
    /**
     * Seconds; a sample more than this older than the newest one is dropped.
     */
    private double mTimeWindowDuration = 2.0;
    private double mMinimumTimeDelta = 0.1;

    public void addCurrentByteCount(long byteCount) {
        // SystemClock.elapsedRealtime counts from boot and is not moved by wall-clock changes.
        addCurrentByteCount(byteCount, SystemClock.elapsedRealtime());
    }

    /**
     * With fewer than two samples there is no interval, so 0 is returned. Example: samples (1000
     * ms, 0 bytes) and (2500 ms, 3000 bytes) give 3000 / 1.5 = 2000 bytes per second.
     */
    public double getCurrentSpeed() {
        if (mDataPoints.size() < 2) {
            return 0;
        }

        // Calculate time and byte deltas
        DataPoint startDataPoint = mDataPoints.get(0);
        DataPoint endDataPoint = mDataPoints.get(mDataPoints.size() - 1);
        double timeDelta = endDataPoint.getTimestamp() - startDataPoint.getTimestamp();
        if (timeDelta < 0) {
            Log.warn("Suspicious speed duration " + timeDelta);
            return 0;
        }

        double byteDelta = endDataPoint.getByteValue() - startDataPoint.getByteValue();
        if (byteDelta < 0) {
            Log.warn("Suspicious byte delta " + byteDelta);
            return 0;
        }

        // Calculate the download speed.
        double timeDeltaSeconds = timeDelta / TIMESTAMP_TO_SECONDS;
        return byteDelta / timeDeltaSeconds;
    }

    public void reset() {
        mDataPoints.clear();
    }

    public void setMinimumTimeDelta(double minimumTimeDelta) {
        mMinimumTimeDelta = minimumTimeDelta;
    }

    public void setTimeWindowDuration(double timeWindowDuration) {
        mTimeWindowDuration = timeWindowDuration;
    }

    private void addCurrentByteCount(long byteCount, long timestampMillis) {
        DataPoint currentDataPoint = null;
        if (mDataPoints.size() > 0) {
            currentDataPoint = mDataPoints.get(mDataPoints.size() - 1);
        }

        // Skip points too close in time to the previous one
        double timeDeltaSeconds = 0;
        if (currentDataPoint != null) {
            // A timestamp earlier than the last sample gives a negative delta, so with a
            // non-negative minimum it is already dropped here.
            double timeDelta = (timestampMillis - currentDataPoint.getTimestamp());
            timeDeltaSeconds = timeDelta / TIMESTAMP_TO_SECONDS;

            if (timeDeltaSeconds < mMinimumTimeDelta) {
                return;
            }
        }

        // Debug: Should not happen
        if (currentDataPoint != null && timestampMillis < currentDataPoint.getTimestamp()) {
            Log.error("Timestamp wasn't in ascending order");
            return;
        }
        if (currentDataPoint != null && byteCount < currentDataPoint.getByteValue()) {
            Log.error("Byte count cannot decrease");
            return;
        }

        currentDataPoint = new DataPoint(timestampMillis, byteCount);
        mDataPoints.add(currentDataPoint);

        // Remove points that fall outside the time window
        List<DataPoint> pointsToRemove = new ArrayList<>();
        for (DataPoint dataPoint : mDataPoints) {
            double timeDelta = (timestampMillis - dataPoint.getTimestamp());
            timeDeltaSeconds = timeDelta / TIMESTAMP_TO_SECONDS;

            if (timeDeltaSeconds > mTimeWindowDuration) {
                pointsToRemove.add(dataPoint);
            } else {
                break;
            }
        }
        mDataPoints.removeAll(pointsToRemove);
    }
}
