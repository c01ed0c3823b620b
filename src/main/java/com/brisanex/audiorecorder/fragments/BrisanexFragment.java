package com.brisanex.audiorecorder.fragments;

import androidx.fragment.app.Fragment;

/**
 * Base class for keeping common functionality for all fragments.
 */
public class BrisanexFragment extends Fragment {
    /**
     * Called with the app bar's new Y translation. Does nothing by default;
     * fragments override it when they need to follow the app bar.
     *
     * @param translationY - float, new translation value
     */
    public void setAppBarTranslationY(float translationY) {
    }
}
