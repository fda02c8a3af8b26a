/*
 * Receives a MediaInfoLoader result for one AudioItem: loaded stats go to the owner's
 * showTrackInfo together with that item, while an error can at most change the owner's
 * lastBadHtml.
 */
package com.soldeno.sabyan.gambus;

/**
 * Callback bound to one AudioItem. It reports into the Audio520154 instance held in owner.
 */
final class Audio520154_StreamInfoCallback
    implements MediaInfoLoader.MediaCallback
{

    final Audio520154 owner;
    final AudioItem item;

    @Override
    public final void onError(String errorMessage, int errorCode)
    {
        // only messages with codes -3 and -1 are kept
        if(errorCode != -3 && errorCode != -1)
        {
            return;
        } else
        {
            // Only the latest such message is kept, since each one overwrites lastBadHtml.
            owner.lastBadHtml = errorMessage;
            return;
        }
    }

    @Override
    public final void onLoaded(StreamStats mediaInfo)
    {
        // The item captured at construction is passed along, so the owner gets the item this load
        // was started for.
        owner.showTrackInfo(item, mediaInfo);
    }

    Audio520154_StreamInfoCallback(Audio520154 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
}
