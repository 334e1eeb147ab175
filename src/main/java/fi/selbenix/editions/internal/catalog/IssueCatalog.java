package fi.selbenix.editions.internal.catalog;

import com.google.gson.stream.JsonReader;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.editions.internal.io.IssuesJsonStreamParser;
import fi.selbenix.editions.internal.model.RemoteIssue;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The issues of the last issues JSON, in its order. The JSON is kept in the issues directory so
 * the catalog survives a restart (and a 304 from the server).
 */
public class IssueCatalog {
    static final String CATALOG_FILE_NAME = "issues.json";

    private final File mIssuesDirectory;
    private final List<String> mVariantPriority;
    private volatile List<MaggioIssue> mIssues = Collections.emptyList();
    private volatile Map<UUID, MaggioIssue> mIssuesByUuid = Collections.emptyMap();

    /**
     * @param variantPriority the variant names this device can show, best first
     */
    public IssueCatalog(File issuesDirectory, String[] variantPriority) {
        mIssuesDirectory = issuesDirectory;
        mVariantPriority = Arrays.asList(variantPriority);
    }

    public MaggioIssue issue(UUID uuid) {
        return mIssuesByUuid.get(uuid);
    }

    public List<MaggioIssue> getIssues() {
        return mIssues;
    }

    public File getIssuesDirectory() {
        return mIssuesDirectory;
    }

    /**
     * Reads the stored issues JSON, if any. False when there is none or it does not parse.
     */
    public boolean load() {
        final String json = Helpers.loadStringFromDisk(new File(mIssuesDirectory, CATALOG_FILE_NAME));
        if (json == null) {
            return false;
        }
        try {
            update(json, false);
            return true;
        } catch (IOException | RuntimeException e) {
            Log.error("Stored issues JSON does not parse", e);
            return false;
        }
    }

    /**
     * Replaces the issues with those of the given JSON and stores it. On a parse error this throws
     * and the catalog stays as it was.
     */
    public void update(String json) throws IOException {
        update(json, true);
    }

    private void update(String json, boolean store) throws IOException {
        final List<MaggioIssue> issues = new ArrayList<>();
        final IssuesJsonStreamParser parser = new IssuesJsonStreamParser(new PrioritySelector(mVariantPriority)) {
            @Override
            public void onRemoteIssue(JsonReader in, RemoteIssue issue) {
                try {
                    issues.add(new MaggioIssue(issue, new File(mIssuesDirectory, issue.guid)));
                } catch (IllegalArgumentException | NullPointerException e) {
                    Log.warn("issue guid is not a UUID, skipped: " + issue);
                }
            }
        };
        parser.parse(new StringReader(json));

        final Map<UUID, MaggioIssue> byUuid = new HashMap<>();
        for (final MaggioIssue issue : issues) {
            byUuid.put(issue.getUuid(), issue);
        }
        if (store) {
            mIssuesDirectory.mkdirs();
            if (!Helpers.saveStringToDisk(new File(mIssuesDirectory, CATALOG_FILE_NAME), json)) {
                Log.warn("Could not store the issues JSON");
            }
        }
        synchronized (this) {
            mIssues = Collections.unmodifiableList(issues);
            mIssuesByUuid = byUuid;
        }
    }

    /**
     * Keeps, for each issue, the variant that comes first in the device's priority list.
     */
    private static class PrioritySelector implements IssuesJsonStreamParser.VariantSelector {
        private final List<String> mPriority;
        private int mBestIndex;

        PrioritySelector(List<String> priority) {
            mPriority = priority;
            reset();
        }

        @Override
        public void reset() {
            mBestIndex = Integer.MAX_VALUE;
        }

        @Override
        public void onVariant(RemoteIssue issue, RemoteIssue.Variant variant) {
            final int index = mPriority.indexOf(variant.name);
            if (index >= 0 && index < mBestIndex) {
                mBestIndex = index;
                issue.variant = variant;
            }
        }

        @Override
        public boolean shouldParseVariant(String resolution) {
            final int index = mPriority.indexOf(resolution);
            return index >= 0 && index < mBestIndex;
        }
    }
}
