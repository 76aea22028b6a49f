package app.cache3;

import java.util.EventListener;

/**
 * Called by CacheManager2.clearFiles after the cache directory has been emptied.
 */
public interface CacheListener extends EventListener {

    /**
     * Notifies a listener that all the downloaded stuffs has been deleted
     */
    public void onCacheCleared();

}
