/*
 * Carries a share type, a short link and a share event id, all set by the constructor and read
 * back through getters.
 */
package com.brisanex.audiorecorder.events;

public class Event_ShareLinkAvailable {
    private final String mShortLink;
    private final String mShareEventId;
    private int mShareType;

    /**
     * Argument order is type, link, event id; both strings share one type, so swapping them still
     * compiles.
     */
    public Event_ShareLinkAvailable(int shareType, String shortLink, String shareEventId) {
        mShareType = shareType;
        mShortLink = shortLink;
        mShareEventId = shareEventId;
    }

    public String getShortLink() {
        return mShortLink;
    }
    public String getShareEventId() {
        return mShareEventId;
    }
    public int getShareType() {
        return mShareType;
    }
}
