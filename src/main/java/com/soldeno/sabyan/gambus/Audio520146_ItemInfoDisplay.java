/*
 * Runnable that, when run, replaces dialog 3 with dialog 2 for one AudioItem on an Audio520146,
 * filling the owner's track info fields from the item's title and description alone and clearing
 * the rest.
 */
package com.soldeno.sabyan.gambus;

final class Audio520146_ItemInfoDisplay
    implements Runnable
{

    /**
     * Both references are stored as given for later use by run; nothing here checks them for null.
     */
    Audio520146_ItemInfoDisplay(Audio520146 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Shows the track info dialog with only title and description, blanking the other fields;
     * lockOrientation here runs before the fields are set.
     */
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
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio520146 owner;
    final AudioItem item;
}
