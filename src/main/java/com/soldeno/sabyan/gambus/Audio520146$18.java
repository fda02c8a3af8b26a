package com.soldeno.sabyan.gambus;

final class Audio520146$18
    implements Runnable
{

    Audio520146$18(Audio520146 audio520146, AudioItem audioitem)
    {
        owner = audio520146;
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
        Audio520146 audio520146 = owner;
        audio520146.trackInfoArtist = "";
        audio520146.trackInfoAlbum = "";
        audio520146.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoText();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio520146 owner;
    final AudioItem item;
}
