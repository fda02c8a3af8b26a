/*
 * Holds the callback interface that stream stats lookups report through. The class has no state or
 * behaviour of its own.
 */
package com.soldeno.sabyan.gambus;

/**
 * Holds the callback of the live-stream stats lookup (RemoteInfoTask).
 */
final class MediaInfoLoader {

    /**
     * Receives the stats of a stream on the main thread. A failed lookup calls onError and then
     * onLoaded with StreamStats.empty(), so the caller always gets onLoaded once.
     */
    interface MediaCallback {
        void onLoaded(StreamStats stats);

        /**
         * @param message for RemoteInfoTask.ERROR_NO_STATS and ERROR_BAD_LINE the url the task
         *                was given (the screens keep it so that url is not fetched again); for
         *                ERROR_FETCH the reason
         * @param code    one of RemoteInfoTask.ERROR_NO_STATS (-1), ERROR_FETCH (-2),
         *                ERROR_BAD_LINE (-3)
         */
        void onError(String message, int code);
    }
}
