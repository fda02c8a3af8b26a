/*
 * Handles a finished track info lookup for one AudioItem: it closes dialog 3, ends the lookup on
 * the owning Audio520146, copies the result into the owner's track info fields and then opens
 * dialog 2.
 */
package com.soldeno.sabyan.gambus;

final class Audio520146_TrackInfoCallback
    implements TrackInfoCallback
{

    Audio520146_TrackInfoCallback(Audio520146 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Fills every track info field before resetTrackInfoScroll and showDialog(2), so the dialog
     * never shows values left over from an earlier item.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        // The lookup is ended before any field changes, while lockOrientation waits until every
        // field is set, just before showDialog(2).
        owner.endTrackInfoLookup();
        owner.trackInfoTitle = item.title;
        // A null trackInfo shows as empty artist, album and year instead of failing.
        if (trackInfo != null)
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
        // Shoutcast is cleared on both branches, even when trackInfo carries data.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.lockOrientation();
        owner.showDialog(2);
    }

    final Audio520146 owner;
    final AudioItem item;
}
