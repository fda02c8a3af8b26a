package com.soldeno.sabyan.gambus;

/**
 * Fills the track info fields for one AudioItem, then replaces dialog 3 with dialog 2.
 */
final class Audio520154$17
    implements TrackInfoCallback
{

    final Audio520154 this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.unlockOrientation();
        this$0.trackInfoTitle = val$item.title;
        // A null trackinfo leaves artist, album and year empty, so the dialog still shows the
        // item's title and description.
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.prepareTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.lockOrientation();
        this$0.showDialog(2);
    }

    Audio520154$17(Audio520154 audio, AudioItem audioitem)
    {
        this.this$0 = audio;
        this.val$item = audioitem;
    }
}
