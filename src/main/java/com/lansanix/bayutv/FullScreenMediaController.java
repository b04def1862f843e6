/*
 * Adds a button to the video's media controller that restarts MainActivity in the other
 * full-screen state. setAnchorView reads the current state from the launching intent's
 * fullScreenInd extra and labels the button to match. Tapping it starts a new MainActivity and
 * finishes this one.
 */
package com.lansanix.bayutv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.MediaController;

/** The video's controller, with a control that starts MainActivity again in or out of full screen. */
public class FullScreenMediaController extends MediaController {

    public FullScreenMediaController(Context context) {
        super(context);
    }

    @Override
    public void setAnchorView(View view) {
        super.setAnchorView(view);

        // The cast requires the controller to be built with an Activity as its context; any other
        // Context throws ClassCastException here.
        final Activity activity = (Activity) getContext();
        // Only the exact value "y" counts as full screen, and calling equals on the literal makes
        // a missing extra (null) count as windowed.
        final boolean fullscreen = "y".equals(activity.getIntent().getStringExtra("fullScreenInd"));

        Button fullScreenAction = new Button(activity);
        fullScreenAction.setText(fullscreen ? "Exit full screen" : "Full screen");
        fullScreenAction.setOnClickListener(v -> {
            Intent intent = new Intent(activity, MainActivity.class);
            // When exiting, the extra is left off, so the new activity reads null and starts
            // windowed.
            if (!fullscreen) {
                intent.putExtra("fullScreenInd", "y");
            }
            activity.startActivity(intent);
            activity.finish();
        });
        addView(fullScreenAction, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
    }
}
