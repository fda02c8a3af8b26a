/*
 * Runnable that, when run, replaces dialog 3 with dialog 2 for one AudioItem on an Audio520152,
 * setting the owner's m-prefixed track info fields from the item's title and description alone.
 */
package com.soldeno.sabyan.gambus;

final class Audio520152_ItemInfoDisplay
    implements Runnable
{

    Audio520152_ItemInfoDisplay(Audio520152 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Shows the track info dialog with only title and description, blanking the other fields;
     * prepareTrackInfo here runs before the fields are set.
     */
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.endTrackInfoLookup();
        owner.prepareTrackInfo();
        owner.mTrackInfoTitle = item.title;
        owner.mTrackInfoArtist = "";
        owner.mTrackInfoAlbum = "";
        owner.mTrackInfoYear = "";
        owner.mTrackInfoShoutcast = "";
        owner.mTrackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        // The flag is set before showDialog(2) is called, so it is already true during that call.
        owner.mShowingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio520152 owner;
    final AudioItem item;
}
