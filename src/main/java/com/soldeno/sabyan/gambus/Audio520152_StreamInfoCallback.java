/*
 * Receives a MediaInfoLoader result for one AudioItem and routes it to the owning Audio520152:
 * loaded stats go to showStreamTrackInfo, and some error messages are kept in mLastBadHtml.
 */
package com.soldeno.sabyan.gambus;

/**
 * Passes loaded media info for one item back to the owner.
 */
final class Audio520152_StreamInfoCallback
    implements MediaInfoLoader.MediaCallback
{

    Audio520152_StreamInfoCallback(Audio520152 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(StreamStats mediaInfo)
    {
        this.owner.showStreamTrackInfo(item, mediaInfo);
    }

    @Override
    public final void onError(String errorMessage, int errorCode)
    {
        // Only codes -3 and -1 store errorMessage in mLastBadHtml; every other code is dropped.
        switch(errorCode)
        {
        default:
            return;

        case -3: 
        case -1: 
            // Each kept message overwrites the previous one, so mLastBadHtml holds the latest.
            this.owner.mLastBadHtml = errorMessage;
            break;
        }
    }

    final Audio520152 owner;
    final AudioItem item;
}
