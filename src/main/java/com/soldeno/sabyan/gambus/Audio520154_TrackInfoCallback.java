/*
 * Handles the result of a track info lookup for one AudioItem on an Audio520154: it ends the
 * lookup, sets title, artist, album, year, shoutcast and description, resets the scroll and locks
 * orientation.
 */
package com.soldeno.sabyan.gambus;

/**
 * Fills the track info fields for one AudioItem, then replaces dialog 3 with dialog 2.
 */
final class Audio520154_TrackInfoCallback
    implements TrackInfoCallback
{

    final Audio520154 owner;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.endTrackInfoLookup();
        owner.trackInfoTitle = item.title;
        // A null trackInfo leaves artist, album and year empty, so the dialog still shows the
        // item's title and description.
        if(trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Shoutcast is cleared on both branches, so a value from an earlier item never carries
        // over.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        // lockOrientation runs after the fields are set, whereas Audio520154_ItemInfoDisplay calls
        // it before setting them.
        owner.lockOrientation();
        owner.showDialog(2);
    }

    Audio520154_TrackInfoCallback(Audio520154 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
}
