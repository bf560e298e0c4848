/*
 * Bridges a MediaPlayer completion event back to PushCallViewModel, passing along the call type
 * captured at construction so handleCallResult can decide how the call ends.
 */
package app.viewmodel;

import android.media.MediaPlayer;

public final class CompletionListener implements MediaPlayer.OnCompletionListener {
    public final PushCallViewModel owner;
    public final int state;

    public CompletionListener(PushCallViewModel pushCallViewModel, int i) {
        this.owner = pushCallViewModel;
        this.state = i;
    }

    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) {
        PushCallViewModel.handleCallResult(this.owner, this.state);
    }
}
