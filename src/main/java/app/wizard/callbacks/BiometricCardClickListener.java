/*
 * One click listener class serves two unrelated screens, chosen by kind. Kind 0 starts biometric
 * setup on the intro activity with its two result launchers. Any other value resets an attachment
 * card and plays an animation. The three untyped fields are cast per kind, so the constructor
 * arguments must match the kind given.
 */
package app.wizard.callbacks;

import android.view.View;
import android.view.animation.Animation;

import androidx.activity.result.ActivityResultLauncher;
import androidx.cardview.widget.CardView;

import com.garvirio.android.activity.wizard.EnableBiometricIntroActivity;

import app.upload.AttachmentManager;

public final class BiometricCardClickListener implements View.OnClickListener {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;

    public BiometricCardClickListener(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0: {
                EnableBiometricIntroActivity.launchBiometricSetup((EnableBiometricIntroActivity) this.first, (ActivityResultLauncher) this.second, (ActivityResultLauncher) this.third);
                break;
            }
            // Every kind other than 0 lands here, so first must then be an AttachmentManager,
            // second a CardView and third an Animation.
            default: {
                AttachmentManager.resetAndAnimate((AttachmentManager) this.first, (CardView) this.second, (Animation) this.third);
            }
        }
    }
}
