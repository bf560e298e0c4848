/*
 * Wires up the PIN dialpad of a FragmentActivity. Each digit button from 0 to 9 gets a click
 * listener bound to the shared entry TextView. The pound and star keys are hidden, and the cancel
 * button gets its own listener on the same view. A fingerprint button is shown and bound only when
 * the caller passes an Executor and the device runs API level 23 or later. The layout must contain
 * every id looked up here, because each lookup result is used directly.
 */
package app.listeners;

import android.content.Context;
import android.os.Build;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.garvirio.android.activity.MultiActionClickListener2;
import com.garvirio.beta.R;

import java.util.concurrent.Executor;

public final class DialpadBinder {
    public static void setupDialpad(FragmentActivity fragmentActivity, TextView textView, Executor executor) {
        // Each digit key's listener is given the digit's own string, for example "7" for
        // dialpad_7, and the shared entry view.
        bindDigit(fragmentActivity, (ImageButton) fragmentActivity.findViewById(R.id.dialpad_0), "0", textView);
        bindDigit(fragmentActivity, (ImageButton) fragmentActivity.findViewById(R.id.dialpad_1), "1", textView);
        bindDigit(fragmentActivity, (ImageButton) fragmentActivity.findViewById(R.id.dialpad_2), "2", textView);
        bindDigit(fragmentActivity, (ImageButton) fragmentActivity.findViewById(R.id.dialpad_3), "3", textView);
        bindDigit(fragmentActivity, (ImageButton) fragmentActivity.findViewById(R.id.dialpad_4), "4", textView);
        bindDigit(fragmentActivity, (ImageButton) fragmentActivity.findViewById(R.id.dialpad_5), "5", textView);
        bindDigit(fragmentActivity, (ImageButton) fragmentActivity.findViewById(R.id.dialpad_6), "6", textView);
        bindDigit(fragmentActivity, (ImageButton) fragmentActivity.findViewById(R.id.dialpad_7), "7", textView);
        bindDigit(fragmentActivity, (ImageButton) fragmentActivity.findViewById(R.id.dialpad_8), "8", textView);
        bindDigit(fragmentActivity, (ImageButton) fragmentActivity.findViewById(R.id.dialpad_9), "9", textView);
        // Setting pound and star to GONE leaves only digits on the PIN keypad.
        fragmentActivity.findViewById(R.id.dialpad_pound).setVisibility(8);
        fragmentActivity.findViewById(R.id.dialpad_star).setVisibility(8);
        ((ImageButton) fragmentActivity.findViewById(R.id.dialpad_0)).setImageResource(R.drawable.dialpad_0_selector);
        ((ImageButton) fragmentActivity.findViewById(R.id.pin_dialpad_cancel)).setOnClickListener(new MultiActionClickListener2(textView, 4));
        // With a null executor, or below API 23, the fingerprint button is left as the layout
        // defines it and gets no listener.
        if (executor != null && Build.VERSION.SDK_INT >= 23) {
            ImageButton imageButton = (ImageButton) fragmentActivity.findViewById(R.id.pin_dialpad_fingerprint);
            // Visibility 0 is VISIBLE. The button is shown before its listener is attached.
            imageButton.setVisibility(0);
            imageButton.setOnClickListener(new FingerprintClickListener(fragmentActivity, executor, imageButton));
        }
    }

    /**
     * All digit keys share one listener kind, 2, and differ only in the string they carry.
     */
    private static void bindDigit(Context context, ImageButton imageButton, String str, TextView textView) {
        imageButton.setOnClickListener(new TextViewClickListener(context, textView, str, 2));
    }
}
