package com.soldeno.sabyan.gambus;

/**
 * Shows track info for one item once the lookup returns; dialog 3 is removed before dialog 2 is
 * shown.
 */
final class Audio520125$17
    implements TrackInfoCallback
{

    final Audio520125 this$0;
    final AudioItem val$item;

    Audio520125$17(Audio520125 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Audio520125.clearPendingInfo(this$0);
        this$0.infoTitle = val$item.title;
        // A null result still opens the dialog, with blank artist, album and year.
        if (trackinfo != null)
        {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoYear = trackinfo.year;
        } else
        {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
        }
        // The title and description always come from the item, never from the lookup.
        this$0.infoShoutcast = "";
        this$0.infoDescription = val$item.description;
        Audio520125.updateInfoDisplay(this$0);
        this$0.showingTrackInfo = true;
        Audio520125.prepareInfoDialog(this$0);
        this$0.showDialog(2);
    }
}
