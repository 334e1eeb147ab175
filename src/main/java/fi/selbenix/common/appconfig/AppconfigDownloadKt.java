/*
 * Holds one private string constant, named as the key for an appconfig ETag.
 */
package fi.selbenix.common.appconfig;

public final class AppconfigDownloadKt {
    private static final String KEY_APPCONFIG_ETAG = "almatalentkirjatappconfigetag";
}
