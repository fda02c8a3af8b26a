package com.soldeno.sabyan.gambus;

/**
 * Opens the info dialog with only the item's title and description; every other info field is
 * cleared.
 */
final class Audio520125$18
    implements Runnable
{

    final Audio520125 this$0;
    final AudioItem val$item;

    Audio520125$18(Audio520125 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void run()
    {
        // Removes dialog 3 and clears the pending info first.
        this$0.removeDialog(3);
        Audio520125.clearPendingInfo(this$0);
        Audio520125.prepareInfoDialog(this$0);
        this$0.infoTitle = val$item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoShoutcast = "";
        this$0.infoDescription = val$item.description;
        Audio520125.updateInfoDisplay(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
