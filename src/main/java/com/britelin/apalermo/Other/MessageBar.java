/*
 * Keeps one MessageBar per activity in a weak map, so a bar lives as long as its activity. init
 * must be called before show: it records whether the bar hides by itself and inflates the bar into
 * the content view the first time. show fills in the text and button and makes the bar visible. A
 * hide timer posted on the container decides when it goes; both the button and the next show clear
 * that timer.
 */
package com.britelin.apalermo.Other;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.britelin.apalermo.R;

import java.util.WeakHashMap;

/**
 * A bar at the bottom of an activity's content with a message and one button.
 */
public class MessageBar {

    /**
     * The delay in milliseconds before a bar shown with inactivity hides itself.
     */
    private static final long HIDE_DELAY = 4000;
    /**
     * Weak keys let a finished activity and its bar be collected without any explicit removal.
     */
    private static final WeakHashMap<Activity, MessageBar> bars = new WeakHashMap<Activity, MessageBar>();

    private View mContainer;
    private TextView mMessage;
    private TextView mButton;
    private boolean inactivity;

    /**
     * Posted on the container, so it runs on the UI thread; it relies on init having set
     * mContainer.
     */
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            mContainer.setVisibility(View.GONE);
        }
    };

    /**
     * Repeated calls with the same activity return the same bar. A new bar has no views until init
     * runs.
     */
    public static MessageBar getInstance(Activity activity) {
        MessageBar bar = bars.get(activity);
        if (bar == null) {
            bar = new MessageBar();
            bars.put(activity, bar);
        }
        return bar;
    }

    /**
     * With inactivity true the bar hides by itself a few seconds after it shows; with false it
     * stays until its button is tapped.
     */
    public void init(Activity activity, boolean inactivity) {
        this.inactivity = inactivity;
        // Only the first init inflates and adds the bar; later calls just change inactivity, so an
        // activity never gets a second bar.
        if (mContainer == null) {
            ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
            // Inflating with attachToRoot false still applies the content view's layout params.
            // addView then puts the bar last, above what was already there.
            mContainer = activity.getLayoutInflater().inflate(R.layout.messagebar, content, false);
            content.addView(mContainer);
            mMessage = (TextView) mContainer.findViewById(R.id.mbMessage);
            mButton = (TextView) mContainer.findViewById(R.id.mbButton);
        }
    }

    public void show(String message, String button, int icon, final OnMessageClickListener listener) {
        mMessage.setText(message);
        mButton.setText(button);
        // -1 means no icon; in that case the button keeps whatever drawable an earlier show set.
        if (icon != -1) {
            mButton.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
        }
        // Each show replaces the click listener, so only the latest show's listener runs.
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancels the pending timer so it cannot fire later on a bar that was shown again
                // meanwhile.
                mContainer.removeCallbacks(hideRunnable);
                mContainer.setVisibility(View.GONE);
                if (listener != null) {
                    listener.onMessageClick();
                }
            }
        });
        // Without this, a timer from an earlier show could hide the new message early. For
        // example, if the first show was 3 s ago, the new message would vanish 1 s after it
        // appears.
        mContainer.removeCallbacks(hideRunnable);
        mContainer.bringToFront();
        mContainer.setVisibility(View.VISIBLE);
        if (inactivity) {
            mContainer.postDelayed(hideRunnable, HIDE_DELAY);
        }
    }

    public interface OnMessageClickListener {
        void onMessageClick();
    }
}
