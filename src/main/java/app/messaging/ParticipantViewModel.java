/*
 * Holds a chat id and name, which initialize must set first, and forwards calls to ThumbnailCache.
 * saveParticipants passes the items to deleteItemsGroup, and observeParticipants loads files by id
 * and name.
 */
package app.messaging;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

import app.media.MediaItem;
import app.thumbnail.ThumbnailCache;

import java.util.List;

public final class ParticipantViewModel extends ViewModel {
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

    public final MutableLiveData observeParticipants() {
        return this.chatStore.loadGroupFilesByPhone(this.chatId, this.chatName);
    }

    public final void clearName() {
        // Any later observeParticipants call passes a null name.
        this.chatName = null;
    }
}
