package fi.selbenix.common;

import fi.selbenix.common.interfaces.IUserAgent;

/**
 * The process-wide user agent holder, reached by reflection through its INSTANCE constant.
 */
public enum UserAgent implements IUserAgent {
    INSTANCE
}
