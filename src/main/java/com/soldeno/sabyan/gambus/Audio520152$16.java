package com.soldeno.sabyan.gambus;

/**
 * Passes loaded media info for one item back to the owner.
 */
final class Audio520152$16
    implements MediaInfoLoader.MediaCallback
{

    Audio520152$16(Audio520152 audio520152, AudioItem audioitem)
    {
        this.owner = audio520152;
        this.item = audioitem;
    }

    @Override
    public final void onLoaded(StreamStats mediainfo)
    {
        this.owner.showStreamTrackInfo(item, mediainfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 store s in mLastBadHtml; every other code is dropped.
        switch(i)
        {
        default:
            return;

        case -3: 
        case -1: 
            this.owner.mLastBadHtml = s;
            break;
        }
    }

    final Audio520152 owner;
    final AudioItem item;
}
