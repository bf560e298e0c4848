package actionsheet;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import java.util.ArrayList;

public final class ActionSheet {
    public interface ItemSelectListener {
        void onOptionSelected(int position);
    }

    private final Context context;
    private final ArrayList<ActionItem> items = new ArrayList<>();
    private ItemSelectListener listener;
    private PopupWindow popup;

    public ActionSheet(Context context) {
        this.context = context;
    }

    public void addItem(ActionItem item) {
        items.add(item);
    }

    public void setOnItemSelectListener(ItemSelectListener listener) {
        this.listener = listener;
    }

    public void build() {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        popup = new PopupWindow(row, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        for (int i = 0; i < items.size(); i++) {
            final int position = i;
            ImageView icon = new ImageView(context);
            icon.setImageResource(items.get(i).iconRes);
            icon.setOnClickListener(v -> {
                popup.dismiss();
                if (listener != null) {
                    listener.onOptionSelected(position);
                }
            });
            row.addView(icon);
        }
    }

    public void show(View anchor) {
        popup.showAsDropDown(anchor);
    }
}
