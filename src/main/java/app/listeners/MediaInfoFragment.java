/*
 * Dialog fragment that shows a media item's name, size and date. onCreateView inflates the layout
 * for the current theme and styles the dialog window. onViewCreated then fills three text views
 * from the fragment's arguments, so callers pass the values through setArguments before showing
 * it.
 */
package app.listeners;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.core.ThemeUtils;

import com.garvirio.beta.R;

public class MediaInfoFragment extends DialogFragment {
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view;
		if (ThemeUtils.isModernTheme()) {
			view = inflater.inflate(R.layout.media_info_layout_modern, container);
		} else {
			view = inflater.inflate(R.layout.media_info_layout_original, container);
		}
		// getDialog is null when the fragment is embedded rather than shown as a dialog, and
		// window styling is then skipped.
		if (getDialog() != null) {
			Window window = getDialog().getWindow();
			if (window != null) {
				// 53 is Gravity.TOP | Gravity.RIGHT (48 + 5), which anchors the dialog to the
				// top-right corner.
				window.setGravity(53);
				ColorDrawable background = new ColorDrawable(0);
				// A transparent color inset by 60 pixels on every side leaves a clear margin
				// around the content.
				window.setBackgroundDrawable(new InsetDrawable(background, 60));
				WindowManager.LayoutParams params = window.getAttributes();
				// -1 is MATCH_PARENT, so the dialog spans the full width apart from the inset
				// margin.
				params.width = -1;
				window.setAttributes(params);
			}
		}
		return view;
	}

	@Override
	public final void onViewCreated(View view, Bundle savedInstanceState) {
		// Without arguments, the text views keep the text from the layout. With arguments, any
		// missing key falls back to its placeholder, such as "Media name".
		if (getArguments() != null) {
			String mediaName = getArguments().getString("media_name", "Media name");
			String mediaSize = getArguments().getString("media_size", "Media size");
			String mediaDate = getArguments().getString("media_date", "Media date");
			TextView nameTv = view.findViewById(R.id.image_name_txv);
			nameTv.setText(mediaName);
			TextView sizeTv = view.findViewById(R.id.image_size_txv);
			sizeTv.setText(mediaSize);
			TextView dateTv = view.findViewById(R.id.Image_data_txv);
			dateTv.setText(mediaDate);
		}
	}
}
