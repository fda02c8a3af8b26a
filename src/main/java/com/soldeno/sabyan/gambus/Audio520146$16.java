package com.soldeno.sabyan.gambus;

/**
 * Passes loaded media info for one item back to the owner.
 */
final class Audio520146$16
    implements MediaInfoLoader.MediaCallback
{

    Audio520146$16(Audio520146 audio520146, AudioItem audioitem)
    {
        this.owner = audio520146;
        this.item = audioitem;
    }

    @Override
    public final void onLoaded(StreamStats mediainfo)
    {
        this.owner.showTrackInfo(item, mediainfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 store s in lastBadHtml; every other code is dropped.
        switch(i)
        {
        default:
            return;

        case -3: 
        case -1: 
            this.owner.lastBadHtml = s;
            break;
        }
    }

    final Audio520146 owner;
    final AudioItem item;
}
