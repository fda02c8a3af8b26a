package com.soldeno.sabyan.gambus;

/**
 * Same as the lookup callback but with no result. Artist, album, year and shoutcast are always
 * empty, and orientation is locked before the fields are filled.
 */
final class Audio520154$18
    implements Runnable
{

    final Audio520154 this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.unlockOrientation();
        this$0.lockOrientation();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.prepareTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio520154$18(Audio520154 audio, AudioItem audioitem)
    {
        this.this$0 = audio;
        this.val$item = audioitem;
    }
}
