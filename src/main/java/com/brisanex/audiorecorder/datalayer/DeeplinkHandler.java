/*
 * Turns an incoming link Uri into a DeeplinkInfo describing what is shared, based on the first
 * path segment compared without regard to case. fromUri returns null for any path it does not
 * recognise, so callers must check for null.
 */
package com.brisanex.audiorecorder.datalayer;

import android.net.Uri;

import java.util.List;

public class DeeplinkHandler {

    /**
     * These values are stored in DeeplinkInfo.deeplinkType.
     */
    public static final int DEEPLINK_TYPE_SHARED_RECORDING = 0;
    public static final int DEEPLINK_TYPE_SHARED_ALBUM = 1;
    public static final int DEEPLINK_TYPE_USER_INVITE = 2;

    public static synchronized DeeplinkHandler getInstance() {
        if (instance == null) {
            instance = new DeeplinkHandler();
        }
        return instance;
    }

    private static DeeplinkHandler instance;

    public static class DeeplinkInfo {
        public final int deeplinkType;
        public final String uuid;
        public final String token;
        public final String shareEventId;

        private DeeplinkInfo(int deeplinkType, String uuid, String token, String shareEventId) {
            this.deeplinkType = deeplinkType;
            this.uuid = uuid;
            this.token = token;
            this.shareEventId = shareEventId;
        }
    }

    public DeeplinkInfo fromUri(Uri uri) {
        // Parse the path and query params from the URI.
        List<String> pathSegments = uri.getPathSegments();
        if (pathSegments.isEmpty()) {
            return null;
        }
        // A shared recording needs exactly three segments. For example, share/abc/xyz gives uuid
        // abc and token xyz, while a fourth segment makes the link unrecognised. sh_id is null
        // when the query has no such parameter.
        if (pathSegments.size() == 3 && pathSegments.get(0).equalsIgnoreCase("share")) {
            String uuid = pathSegments.get(1);
            String token = pathSegments.get(2);
            String shareEventId = uri.getQueryParameter("sh_id");

            return new DeeplinkInfo(DEEPLINK_TYPE_SHARED_RECORDING, uuid, token, shareEventId);
        } else if (pathSegments.size() >= 3 && pathSegments.get(0).equalsIgnoreCase("shared_album")) {
            String uuid = pathSegments.get(1);
            String token = pathSegments.get(2);
            String shareEventId = uri.getQueryParameter("sh_id");

            return new DeeplinkInfo(DEEPLINK_TYPE_SHARED_ALBUM, uuid, token, shareEventId);
        } else if(pathSegments.size() >= 2 && pathSegments.get(0).equalsIgnoreCase("invite")) {
            String inviterId = pathSegments.get(1);
            String shareEventId = uri.getQueryParameter("sh_id");

            return new DeeplinkInfo(DEEPLINK_TYPE_USER_INVITE, inviterId, "", shareEventId);
        } else {
            return null;
        }
    }
}
