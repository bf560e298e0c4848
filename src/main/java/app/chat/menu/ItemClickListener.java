/*
 * Callback contract that receives the clicked view together with an object tied to it.
 */
package app.chat.menu;

import android.view.View;

public interface ItemClickListener {
    void onItemClicked(View view, Object obj);
}
