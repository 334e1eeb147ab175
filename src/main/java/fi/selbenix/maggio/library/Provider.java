/*
 * Holds one ProviderSingleWrapper for each shared core object behind a single INSTANCE. The
 * wrappers are static finals, so every getter returns the same wrapper on each call, and code that
 * fills a wrapper and code that reads it meet at one place. How a wrapper stores or hands out its
 * value is left to ProviderSingleWrapper.
 */
package fi.selbenix.maggio.library;

import androidx.annotation.NonNull;

import fi.selbenix.common.Optional;
import fi.selbenix.common.promise.ProviderSingleWrapper;
import fi.selbenix.maggio.library.localnews.LocalNewsFeedIdListManager;
import fi.selbenix.maggio.library.login.LoginStateProvider;
import fi.selbenix.maggio.library.model.TabGroupConfigProvider;
import fi.selbenix.maggio.library.news.NewsLinkTapHandler;

/**
 * Provides access to various shared core objects.
 */
public final class Provider {

    /**
     * Created when the class loads; callers reach every wrapper through this instance.
     */
    public static final Provider INSTANCE = new Provider();

    private static final ProviderSingleWrapper<LocalNewsFeedIdListManager> localNewsFeedIdListManager = new ProviderSingleWrapper<>();
    private static final ProviderSingleWrapper<TabGroupConfigProvider> tabGroupConfigProvider = new ProviderSingleWrapper<>();
    /**
     * The handler is wrapped in Optional, so this wrapper can carry "no handler" as a value
     * instead of staying empty.
     */
    private static final ProviderSingleWrapper<Optional<NewsLinkTapHandler>> linkTapHandler = new ProviderSingleWrapper<>();
    private static final ProviderSingleWrapper<LoginStateProvider> loginStateProvider = new ProviderSingleWrapper<>();

    /**
     * Private, so INSTANCE is the only instance this class creates.
     */
    private Provider() {
        // this is a singleton, default constructor unused
    }

    @NonNull
    public final ProviderSingleWrapper<Optional<NewsLinkTapHandler>> getLinkTapHandler() {
        return linkTapHandler;
    }

    @NonNull
    public final ProviderSingleWrapper<LocalNewsFeedIdListManager> getLocalNewsFeedIdListManager() {
        return localNewsFeedIdListManager;
    }

    @NonNull
    public final ProviderSingleWrapper<LoginStateProvider> getLoginStateProvider() {
        return loginStateProvider;
    }

    @NonNull
    public final ProviderSingleWrapper<TabGroupConfigProvider> getTabGroupConfigProvider() {
        return tabGroupConfigProvider;
    }
}
