package com.soldeno.sabyan.gambus;

final class Audio520152$18
    implements Runnable
{

    Audio520152$18(Audio520152 audio520152, AudioItem audioitem)
    {
        owner = audio520152;
        item = audioitem;
    }

    /**
     * Shows the track info dialog with only title and description, blanking the other fields;
     * prepareTrackInfo here runs before the fields are set.
     */
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.prepareTrackInfo();
        owner.trackInfoTitle = item.title;
        Audio520152 audio520152 = owner;
        audio520152.trackInfoArtist = "";
        audio520152.trackInfoAlbum = "";
        audio520152.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoText();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio520152 owner;
    final AudioItem item;
}
