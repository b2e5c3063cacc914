package com.qihoo360.union.utils;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.qihoo360.union.widget.BackListener;

public class TopBarHelper {
    /**
     * views: the title TextView and the back button; visibilities: one View visibility per view
     * (0 = VISIBLE). The back button calls listener.onBack().
     */
    public static void initTopBar(Context context, View[] views, int[] visibilities, String title, final BackListener listener) {
        // visibilities needs at least as many entries as views. views[0] must be a TextView, and
        // views[1] must exist even if it is hidden.
        for (int i = 0; i < views.length; i++) {
            views[i].setVisibility(visibilities[i]);
        }
        ((TextView)views[0]).setText(title);
        views[1].setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                listener.onBack();
            }
        });
    }
}
