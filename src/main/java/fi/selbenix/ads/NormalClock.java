/*
 * Clock that reads the system wall-clock time in milliseconds.
 */
package fi.selbenix.ads;

import fi.selbenix.ads.interfaces.Clock;

public class NormalClock implements Clock {
    @Override
    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
