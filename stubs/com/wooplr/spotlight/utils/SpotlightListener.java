// Stand-in for the Spotlight library (com.wooplr.spotlight), which is not available to this
// build: told when a spotlight is dismissed (SpotlightSequence uses it to show the next one).
package com.wooplr.spotlight.utils;

public interface SpotlightListener {
    void onUserClicked(String usageId);
}
