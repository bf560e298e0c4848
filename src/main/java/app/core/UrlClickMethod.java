/*
 * Lazy singleton link movement method. When a finger lifts over a link, it passes the link's URL
 * to each registered SearchListener as a query instead of opening it. Every other touch action
 * falls through to LinkMovementMethod's normal handling.
 */
package app.core;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import app.contacthistory.ui.SearchListener;

import java.util.ArrayList;
import java.util.Iterator;

public final class UrlClickMethod extends LinkMovementMethod {

    private static UrlClickMethod instance;

    /**
     * Keeps insertion order; addListener skips a listener already present by equals.
     */
    ArrayList<SearchListener> listeners
        = new ArrayList<SearchListener>();

    public static UrlClickMethod getInstance() {
        if (UrlClickMethod.instance == null) {
            UrlClickMethod.instance = new UrlClickMethod();
        }

        return instance;
    }

    public final void addListener(SearchListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public final boolean onTouchEvent(
        TextView widget, Spannable buffer, MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_UP) {

            int x = (int) event.getX();
            int y = (int) event.getY();

            // Converts view coordinates into layout coordinates by subtracting padding and adding
            // scroll. Example: a tap at x=120 with 20 px left padding and 30 px horizontal scroll
            // gives x=130.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            // Finds only spans covering the character under the touch. When several overlap, the
            // first one returned is used.
            ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

            if (link != null && link.length > 0) {

                // Requires the span to be a URLSpan; any other ClickableSpan type throws
                // ClassCastException here.
                URLSpan cs = (URLSpan) link[0];

                Iterator<SearchListener> iterator = this.listeners.iterator();
                SearchListener listener;

                while (iterator.hasNext()) {
                    listener = iterator.next();
                    listener.onQueryChanged(cs.getURL());
                }

            }

            // Returns false on every lift, link or not, and never calls super, so the link's own
            // click action does not run.
            return false;

        } else {

            return super.onTouchEvent(widget, buffer, event);

        }

    }

    public final void removeListener(SearchListener listener) {
        this.listeners.remove(listener);
    }
}
