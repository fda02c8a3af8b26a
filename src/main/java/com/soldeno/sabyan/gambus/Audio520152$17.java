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
        audio520152.trackInfoTitle = item.title;
        // A null trackinfo shows as empty artist, album and year instead of failing.
        if (trackinfo != null)
        {
            audio520152.trackInfoArtist = trackinfo.artist;
            audio520152.trackInfoAlbum = trackinfo.album;
            audio520152.trackInfoYear = trackinfo.year;
        } else
        {
            audio520152.trackInfoArtist = "";
            audio520152.trackInfoAlbum = "";
            audio520152.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoText();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfo();
        owner.showDialog(2);
    }

    final Audio520152 owner;
    final AudioItem item;
}
