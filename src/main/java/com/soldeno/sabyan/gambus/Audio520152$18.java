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
        owner.mTrackInfoTitle = item.title;
        Audio520152 audio520152 = owner;
        audio520152.mTrackInfoArtist = "";
        audio520152.mTrackInfoAlbum = "";
        audio520152.mTrackInfoYear = "";
        owner.mTrackInfoShoutcast = "";
        owner.mTrackInfoDescription = item.description;
        owner.refreshTrackInfoText();
        owner.mShowingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio520152 owner;
    final AudioItem item;
}
