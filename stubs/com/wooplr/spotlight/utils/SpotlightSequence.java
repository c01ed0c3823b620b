// Stand-in for the Spotlight library (com.wooplr.spotlight), which is not available to this
// build: shows its spotlights one after another, each when the one before is dismissed,
// skipping those whose usage id has already been shown.
package com.wooplr.spotlight.utils;

import android.app.Activity;
import android.view.View;

import com.wooplr.spotlight.SpotlightConfig;
import com.wooplr.spotlight.SpotlightView;

import java.util.ArrayDeque;
import java.util.Queue;

public class SpotlightSequence {
    private final Activity activity;
    private final SpotlightConfig config;
    private final Queue<SpotlightView.Builder> queue = new ArrayDeque<>();

    private SpotlightSequence(Activity activity, SpotlightConfig config) {
        this.activity = activity;
        this.config = config;
    }

    public static SpotlightSequence getInstance(Activity activity, SpotlightConfig config) {
        return new SpotlightSequence(activity, config);
    }

    public SpotlightSequence addSpotlight(View target, String title, String subtitle, String usageId) {
        queue.add(new SpotlightView.Builder(activity)
                .setConfiguration(config)
                .headingTvText(title)
                .subHeadingTvText(subtitle)
                .target(target)
                .usageId(usageId)
                .dismissOnTouch(true)
                .dismissOnBackPress(true)
                .setListener(id -> showNext()));
        return this;
    }

    public void startSequence() {
        showNext();
    }

    private void showNext() {
        while (!queue.isEmpty()) {
            if (queue.poll().show() != null) {
                return;
            }
        }
    }
}
