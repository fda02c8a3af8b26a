/*
 * Routes one MediaInfoLoader result for a single item to Audio520125: loaded stats go on to
 * onTrackInfoLoaded together with the item, while an error can only set the owner's lastBadHtml
 * and leaves any dialog as it is.
 */
package com.soldeno.sabyan.gambus;

/**
 * Track info callback for one item.
 */
final class Audio520125_StreamInfoCallback
    implements MediaInfoLoader.MediaCallback
{

    final Audio520125 owner;
    final AudioItem item;

    Audio520125_StreamInfoCallback(Audio520125 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(StreamStats mediaInfo)
    {
        Audio520125.onTrackInfoLoaded(owner, item, mediaInfo);
    }

    @Override
    public final void onError(String errorMessage, int errorCode)
    {
        // Only codes -3 and -1 keep the message as lastBadHtml; other failures are ignored.
        if (errorCode == -3 || errorCode == -1) {
            owner.lastBadHtml = errorMessage;
        }
    }
}
