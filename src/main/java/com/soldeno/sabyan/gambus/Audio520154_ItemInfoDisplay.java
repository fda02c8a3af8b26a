/*
 * Runnable for one AudioItem that, when run, closes dialog 3, ends the track info lookup on the
 * owning Audio520154, fills its track info fields from the item's title and description, and opens
 * dialog 2.
 */
package com.soldeno.sabyan.gambus;

/**
 * Same as the lookup callback but with no result. Artist, album, year and shoutcast are always
 * empty, and orientation is locked before the fields are filled.
 */
final class Audio520154_ItemInfoDisplay
    implements Runnable
{

    final Audio520154 owner;
    final AudioItem item;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.endTrackInfoLookup();
        owner.lockOrientation();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        // The flag is set before showDialog(2) is called, so it is already true during that call.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Audio520154_ItemInfoDisplay(Audio520154 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
}
