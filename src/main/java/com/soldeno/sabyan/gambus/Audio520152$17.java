package com.soldeno.sabyan.gambus;

final class Audio520152$17
    implements TrackInfoCallback
{

    Audio520152$17(Audio520152 audio520152, AudioItem audioitem)
    {
        owner = audio520152;
        item = audioitem;
    }

    /**
     * Fills every track info field before refreshTrackInfoText and showDialog(2), so the dialog
     * never shows values left over from an earlier item.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        Audio520152 audio520152 = owner;
        audio520152.mTrackInfoTitle = item.title;
        // A null trackinfo shows as empty artist, album and year instead of failing.
        if (trackinfo != null)
        {
            audio520152.mTrackInfoArtist = trackinfo.artist;
            audio520152.mTrackInfoAlbum = trackinfo.album;
            audio520152.mTrackInfoYear = trackinfo.year;
        } else
        {
            audio520152.mTrackInfoArtist = "";
            audio520152.mTrackInfoAlbum = "";
            audio520152.mTrackInfoYear = "";
        }
        owner.mTrackInfoShoutcast = "";
        owner.mTrackInfoDescription = item.description;
        owner.refreshTrackInfoText();
        owner.mShowingTrackInfo = true;
        owner.prepareTrackInfo();
        owner.showDialog(2);
    }

    final Audio520152 owner;
    final AudioItem item;
}
