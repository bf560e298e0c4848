package app.messaging;

import androidx.lifecycle.k0_2;
import androidx.lifecycle.t_2;

import app.media.MediaItem;
import app.thumbnail.ThumbnailCache;

import java.util.List;

public final class ParticipantViewModel extends k0_2 {
    private long chatId;
    private ThumbnailCache chatStore;
    private String chatName;

    public final void initialize(long chatId, String chatName) {
        this.chatId = chatId;
        this.chatName = chatName;
        this.chatStore = ThumbnailCache.getInstance();
    }

    public final void saveParticipants(List<MediaItem> items) {
        this.chatStore.deleteItemsGroup(items, this.chatId);
    }

    public final t_2 observeParticipants() {
        return this.chatStore.loadGroupFilesByPhone(this.chatId, this.chatName);
    }

    public final void clearName() {
        this.chatName = null;
    }
}
