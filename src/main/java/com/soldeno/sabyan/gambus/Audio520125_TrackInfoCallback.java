/*
 * Receives the result of a tag lookup for one item and rebuilds Audio520125's info fields from it,
 * then swaps dialog 3 for dialog 2.
 */
package com.soldeno.sabyan.gambus;

/**
 * Shows track info for one item once the lookup returns; dialog 3 is removed before dialog 2 is
 * shown.
 */
final class Audio520125_TrackInfoCallback
    implements TrackInfoCallback
{

    final Audio520125 owner;
    final AudioItem item;

    Audio520125_TrackInfoCallback(Audio520125 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        Audio520125.clearPendingInfo(owner);
        owner.infoTitle = item.title;
        // A null result still opens the dialog, with blank artist, album and year.
        if (trackInfo != null)
        {
            // Tag values are copied as given, so a TrackInfo with null fields passes those nulls
            // on.
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoYear = trackInfo.year;
        } else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        // The title and description always come from the item, never from the lookup.
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        Audio520125.updateInfoDisplay(owner);
        owner.showingTrackInfo = true;
        // prepareInfoDialog runs after every field and the display are updated, just before
        // showDialog(2).
        Audio520125.prepareInfoDialog(owner);
        owner.showDialog(2);
    }
}
