package fi.selbenix.maggio.library.ui;

import fi.selbenix.maggio.library.editorialpicks.EditorialPick;

/**
 * Navigation asked for from springboard and bookmark views; LibraryActivity implements it.
 */
public interface SpringboardCallbacks {
    void onBookmarkSelected(String issueUuid, int pageIndex);

    void onSpringboardEditorialPickSelected(EditorialPick editorialPick);

    void onSpringboardIssueSelected(String tabIdentifier);
}
