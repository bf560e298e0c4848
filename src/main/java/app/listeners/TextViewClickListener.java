package app.listeners;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

public final class TextViewClickListener implements View.OnClickListener {
    public final Context context;
    public final TextView textView;
    public final String digit;
    public final int kind;

    public TextViewClickListener(Context context, TextView textView, String digit, int kind) {
        this.context = context;
        this.textView = textView;
        this.digit = digit;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        textView.append(digit);
    }
}
