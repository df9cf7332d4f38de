package com.fenvanix.vancouvercanada;

final class Radio105969$17
implements Runnable {
    final Radio105969 activity;
    final AudioItem item;

    Radio105969$17(Radio105969 radio105969, AudioItem audioItem) {
        this.activity = radio105969;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Shows the info dialog using only the item's title and URL; every other field is cleared.
        this.activity.removeDialog(3);
        Radio105969.access$5200(this.activity);
        Radio105969.access$5400(this.activity);
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoComment = "";
        this.activity.infoUrl = this.item.url;
        Radio105969.access$5000(this.activity);
        this.activity.infoDialogPending = true;
        this.activity.showDialog(2);
    }
}
