/*
 * Declares what a ProgressTask tells its listener on the main thread, always in the order start,
 * stop, then result.
 */
package com.mivorio.dev452380.app449667;

/**
 * Listener of a {@link ProgressTask}: hears when its work starts and stops (a stop also follows a
 * cancel) and, unless cancelled, the result as a {@link LoadResult}.
 */
public interface ProgressCallback {
    void onProgressStart(ProgressTask source);

    void onProgressStop(ProgressTask source);

    void onResult(LoadResult result);
}
