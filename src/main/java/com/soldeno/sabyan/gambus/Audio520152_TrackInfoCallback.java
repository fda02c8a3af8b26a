/*
 * Handles a finished track info lookup for one AudioItem on an Audio520152: it closes dialog 3,
 * ends the lookup, copies the result into the owner's m-prefixed track info fields and then opens
 * dialog 2.
 */
package com.soldeno.sabyan.gambus;

final class Audio520152_TrackInfoCallback
    implements TrackInfoCallback
{

    Audio520152_TrackInfoCallback(Audio520152 owner, AudioItem item)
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
        owner.endTrackInfoLookup();
        owner.mTrackInfoTitle = item.title;
        // A null trackInfo shows as empty artist, album and year instead of failing.
        if (trackInfo != null)
        {
            owner.mTrackInfoArtist = trackInfo.artist;
            owner.mTrackInfoAlbum = trackInfo.album;
            owner.mTrackInfoYear = trackInfo.year;
        } else
        {
            owner.mTrackInfoArtist = "";
            owner.mTrackInfoAlbum = "";
            owner.mTrackInfoYear = "";
        }
        // Shoutcast and description never come from trackInfo; on both branches shoutcast is
        // cleared and description is taken from the item.
        owner.mTrackInfoShoutcast = "";
        owner.mTrackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.mShowingTrackInfo = true;
        // prepareTrackInfo runs after every field is set, right before showDialog(2).
        owner.prepareTrackInfo();
        owner.showDialog(2);
    }

    final Audio520152 owner;
    final AudioItem item;
}
