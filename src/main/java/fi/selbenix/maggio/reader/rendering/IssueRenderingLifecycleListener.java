package fi.selbenix.maggio.reader.rendering;

/**
 * Told by the RuleEngine, on the main thread, when an issue enters or leaves the set of issues
 * that are being rendered (the one being read and those being downloaded).
 */
public interface IssueRenderingLifecycleListener {
    void issueRenderingContextDidBeginForIssue(String issueID);

    void issueRenderingContextDidEndForIssue(String issueID);
}
