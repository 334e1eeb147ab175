package fi.selbenix.richiefetch.manifest;

import java.util.List;

/**
 * Paths where a file with the given content hash may already be on disk.
 */
public interface HashIdPathProvider
{
    List<String> potentialPathsForHashId(String hashId);
}
