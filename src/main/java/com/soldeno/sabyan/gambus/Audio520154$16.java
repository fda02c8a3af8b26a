package com.soldeno.sabyan.gambus;

/**
 * Callback bound to one AudioItem. It reports into the Audio520154 instance held in this$0.
 */
final class Audio520154$16
    implements MediaInfoLoader.MediaCallback
{

    final Audio520154 this$0;
    final AudioItem val$item;

    @Override
    public final void onError(String s, int i)
    {
        // only messages with codes -3 and -1 are kept
        if(i != -3 && i != -1)
        {
            return;
        } else
        {
            // Only the latest such message is kept, since each one overwrites lastBadHtml.
            this$0.lastBadHtml = s;
            return;
        }
    }

    @Override
    public final void onLoaded(StreamStats mediainfo)
    {
        this$0.showStreamMetaInfoAsTags(val$item, mediainfo);
    }

    Audio520154$16(Audio520154 audio, AudioItem audioitem)
    {
        this.this$0 = audio;
        this.val$item = audioitem;
    }
}
