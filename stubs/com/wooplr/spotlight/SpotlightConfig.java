// Stand-in for the Spotlight library (com.wooplr.spotlight), which is not available to this
// build: the shared look of the spotlights of a SpotlightSequence.
package com.wooplr.spotlight;

import android.graphics.Color;

public class SpotlightConfig {
    int maskColor = 0xCC000000;
    int headingTvColor = Color.parseColor("#eb273f");
    int lineAndArcColor = Color.parseColor("#eb273f");
    int headingTvSize = 24;
    int subHeadingTvSize = 16;

    public void setMaskColor(int maskColor) {
        this.maskColor = maskColor;
    }

    public void setHeadingTvColor(int headingTvColor) {
        this.headingTvColor = headingTvColor;
    }

    public void setLineAndArcColor(int lineAndArcColor) {
        this.lineAndArcColor = lineAndArcColor;
    }

    public void setHeadingTvSize(int headingTvSize) {
        this.headingTvSize = headingTvSize;
    }

    public void setSubHeadingTvSize(int subHeadingTvSize) {
        this.subHeadingTvSize = subHeadingTvSize;
    }
}
