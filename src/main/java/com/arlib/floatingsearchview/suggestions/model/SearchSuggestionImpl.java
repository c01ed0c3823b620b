/*
 * A parcelable search suggestion holding a result type and five strings, built either from
 * explicit values or from a Parcel. writeToParcel and the Parcel constructor handle the same six
 * fields in the same order. CREATOR lets Android rebuild instances through that constructor.
 */
package com.arlib.floatingsearchview.suggestions.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SearchSuggestionImpl implements SearchSuggestion {

    private int mResultType;
    private String mKey;
    private String mName;
    private String mSubtitle;
    private String mColor;
    private String mImageUrl;

    public SearchSuggestionImpl(int resultType, String key, String name, String subtitle, String color, String imageUrl) {

        this.mResultType = resultType;
        this.mKey = key;
        this.mName = name;
        this.mSubtitle = subtitle;
        this.mColor = color;
        this.mImageUrl = imageUrl;
    }


    /**
     * Reads the fields in the exact order writeToParcel writes them: the int, then key, name,
     * subtitle, color and image URL. Reordering either side would shift every later string into
     * the wrong field.
     */
    public SearchSuggestionImpl(Parcel in) {
        mResultType = in.readInt();
        mKey = in.readString();
        mName = in.readString();
        mSubtitle = in.readString();
        mColor = in.readString();
        mImageUrl = in.readString();
    }

    public String getKey() {
        return mKey;
    }

    /**
     * The name serves as the body text the interface asks for.
     */
    @Override
    public String getBody() {
        return mName;
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    public int getResultType() {
        return mResultType;
    }

    public String getColor() {
        return mColor;
    }

    public String getImageUrl() {
        return mImageUrl;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mResultType);
        dest.writeString(mKey);
        dest.writeString(mName);
        dest.writeString(mSubtitle);
        dest.writeString(mColor);
        dest.writeString(mImageUrl);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<SearchSuggestionImpl> CREATOR = new Parcelable.Creator<SearchSuggestionImpl>() {
        @Override
        public SearchSuggestionImpl createFromParcel(Parcel in) {
            return new SearchSuggestionImpl(in);
        }

        @Override
        public SearchSuggestionImpl[] newArray(int size) {
            return new SearchSuggestionImpl[size];
        }
    };

}
