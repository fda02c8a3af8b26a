package com.soldeno.sabyan.gambus;

final class Audio520146$17
    implements TrackInfoCallback
{

    Audio520146$17(Audio520146 audio520146, AudioItem audioitem)
    {
        owner = audio520146;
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
        Audio520146 audio520146 = owner;
        audio520146.trackInfoTitle = item.title;
        // A null trackinfo shows as empty artist, album and year instead of failing.
        if (trackinfo != null)
        {
            audio520146.trackInfoArtist = trackinfo.artist;
            audio520146.trackInfoAlbum = trackinfo.album;
            audio520146.trackInfoYear = trackinfo.year;
        } else
        {
            audio520146.trackInfoArtist = "";
            audio520146.trackInfoAlbum = "";
            audio520146.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoText();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfo();
        owner.showDialog(2);
    }

    final Audio520146 owner;
    final AudioItem item;
}
