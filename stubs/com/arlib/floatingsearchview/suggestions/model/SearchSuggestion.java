// Stand-in for the FloatingSearchView library (com.arlib.floatingsearchview), which is not
// available to this build: a suggestion row's model.
package com.arlib.floatingsearchview.suggestions.model;

import android.os.Parcelable;

public interface SearchSuggestion extends Parcelable {
    String getBody();
}
