/*
 * A Runnable for Audio520125 that builds the info dialog from an AudioItem alone, with no tag
 * lookup: it writes the owner's info fields, refreshes the display, marks the info as showing and
 * calls showDialog(2). Like any dialog call, it has to run on the owner's main thread.
 */
package com.soldeno.sabyan.gambus;

/**
 * Opens the info dialog with only the item's title and description; every other info field is
 * cleared.
 */
final class Audio520125_ItemInfoDisplay
    implements Runnable
{

    final Audio520125 owner;
    final AudioItem item;

    Audio520125_ItemInfoDisplay(Audio520125 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Removes dialog 3 and clears the pending info first.
        owner.removeDialog(3);
        Audio520125.clearPendingInfo(owner);
        Audio520125.prepareInfoDialog(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        Audio520125.updateInfoDisplay(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
