/*
 * Maps each content type constant to its MIME type string; JSON gives "application/json".
 */
package fi.selbenix.common.urldownload;

import kotlin.NoWhenBranchMatchedException;

public enum ContentType {

    JSON;

    public final String getTypeName() {
        switch (this) {
            case JSON:
                return "application/json";
            default:
                throw new NoWhenBranchMatchedException();
        }
    }
}
