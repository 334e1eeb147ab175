/*
 * Contract for supplying a map from string keys to values of any type.
 */
package fi.selbenix.common.interfaces;

import java.util.Map;

public interface AnalyticsContextProvider {
    Map<String, Object> analyticsContext();
}
