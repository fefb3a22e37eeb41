/*
 * Declares the callback that receives a cache item's uri and new status.
 */
package com.melnedex.pbdsmguiyw;

/**
 * Told of every status change of a cache item.
 */
public interface CacheListener {

    void onStatusChanged(String uriString, CacheItem.CacheState status);
}
