package com.soldeno.sabyan.gambus;

/**
 * Track info callback for one item.
 */
final class Audio520125$16
    implements MediaInfoLoader.MediaCallback
{

    final Audio520125 this$0;
    final AudioItem val$item;

    Audio520125$16(Audio520125 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onLoaded(StreamStats mediaInfo)
    {
        Audio520125.onTrackInfoLoaded(this$0, val$item, mediaInfo);
    }

    @Override
    public final void onError(String errorMessage, int errorCode)
    {
        // Only codes -3 and -1 keep the message as lastBadHtml; other failures are ignored.
        if (errorCode == -3 || errorCode == -1) {
            this$0.lastBadHtml = errorMessage;
        }
    }
}
