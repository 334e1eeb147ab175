// Stand-in for Google Mobile Ads (pre-20 API), which is not served: only the members the app
// calls. The request just keeps what it was given.
package com.google.android.gms.ads.doubleclick;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Unlike the Mobile Ads class, this stub has no getters, so nothing can read back the extras,
 * targeting, exclusions or keywords it copies from the builder.
 */
public final class PublisherAdRequest {
    private final Map<Class<?>, Bundle> mNetworkExtras;
    private final Map<String, String> mCustomTargeting;
    private final List<String> mCategoryExclusions;
    private final List<String> mKeywords;

    private PublisherAdRequest(Builder builder) {
        mNetworkExtras = new HashMap<>(builder.mNetworkExtras);
        mCustomTargeting = new HashMap<>(builder.mCustomTargeting);
        mCategoryExclusions = new ArrayList<>(builder.mCategoryExclusions);
        mKeywords = new ArrayList<>(builder.mKeywords);
    }

    public static final class Builder {
        private final Map<Class<?>, Bundle> mNetworkExtras = new HashMap<>();
        private final Map<String, String> mCustomTargeting = new HashMap<>();
        private final List<String> mCategoryExclusions = new ArrayList<>();
        private final List<String> mKeywords = new ArrayList<>();

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            mNetworkExtras.put(adapterClass, extras);
            return this;
        }

        public Builder addCustomTargeting(String key, String value) {
            mCustomTargeting.put(key, value);
            return this;
        }

        public Builder addCategoryExclusion(String category) {
            mCategoryExclusions.add(category);
            return this;
        }

        public Builder addKeyword(String keyword) {
            mKeywords.add(keyword);
            return this;
        }

        public PublisherAdRequest build() {
            return new PublisherAdRequest(this);
        }
    }
}
