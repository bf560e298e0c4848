/*
 * Handles a click using three views whose roles depend on kind. For 0 they are the PIN activity,
 * the recovery-key input and the dialog, which InsertPinActivity checks. For any other kind they
 * are the image, seek bar and text view passed to the shared MediaPlayback.
 */
package app.listeners;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.garvirio.android.activity.InsertPinActivity;

import g8.MediaPlayback;

public final class MultiViewClickListener implements View.OnClickListener {
	public final View secondView;
	public final KeyEvent.Callback firstView;
	public final KeyEvent.Callback thirdView;
	public final int kind;

	public void onClick(View v) {
		switch (kind) {
		case 0:  InsertPinActivity.checkRecoveryKeyInput((InsertPinActivity)firstView, (TextInputEditText)secondView, (AlertDialog)thirdView); return;
		default:
			ImageView i = (ImageView) firstView;
			MediaPlayback m = MediaPlayback.getInstance();
			m.getClass();
			boolean b = m.isPlaying();
			// Toggles playback: while the shared player reports playing, any click stops it;
			// otherwise it starts playing with this item's seek bar and text view.
			if (b) {
				m.getClass();
				m.stop(i);
				return;
			}
			Object s = secondView;
			m.getClass();
			m.play(i, (SeekBar) s, (TextView) thirdView);
			return;
		}
	}

	public MultiViewClickListener(KeyEvent.Callback first, View second, KeyEvent.Callback third, int k) {
		kind = k;
		firstView = first;
		secondView = second;
		thirdView = third;
	}
}
