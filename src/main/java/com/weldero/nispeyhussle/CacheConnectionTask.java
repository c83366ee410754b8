package com.weldero.nispeyhussle;

// Implemented by AudioCacheService; it declares no methods, only the listener type the cache maps use.
public interface CacheConnectionTask {

    interface StatusListener {
        /**
         * Gets the key of the item whose state changed, together with its new state.
         */
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
