package com.fenvanix.vancouvercanada;

/**
 * Opens the track info dialog with only the item's own title and description. All other fields are
 * cleared so that no stale values appear.
 */
final class ShowTrackInfoRunnable implements Runnable {

    private final AudioItem item;
    private final Radio105965 activity;

    ShowTrackInfoRunnable(final Radio105965 argActivity, final AudioItem argItem) {
        this.activity = argActivity;
        this.item = argItem;
    }

    @Override
    public final void run() {
        final Radio105965 activity = this.activity;
        activity.removeDialog(3); // DIALOG_WAITING_FOR_TRACK_INFO
        activity.dismissTrackInfoWebDialog();
        // The existing track info dialog is closed before the fields are updated, in a different
        // order from Radio105965$16.
        activity.dismissTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = activity.trackInfoAlbum = activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateVolume();
        activity.showingTrackInfo = true;
        activity.showDialog(2); // DIALOG_TRACK_INFO
    }

}
