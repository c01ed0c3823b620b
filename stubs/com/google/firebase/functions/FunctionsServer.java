// Stand-in for Cloud Functions for Firebase (com.google.firebase.functions), which is not
// available to this build. This class is the backend those functions would be: it runs each
// callable the app uses on the Firestore stand-in (FirestoreServer) for the signed-in user of the
// Auth stand-in, and registers the backend's Firestore triggers (copies of recordings and albums
// kept up to date in share links and shared albums, shared-album previews, comment and like
// counts). Its settings: the plan table (limits per tier; users get the free tier, a paid tier is
// never granted), the referral bonus and the host that links are built on.
package com.google.firebase.functions;

import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirestoreServer;
import com.google.firebase.firestore.GeoPoint;
import com.google.firebase.functions.FirebaseFunctionsException.Code;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FunctionsServer {

    /** One row of the plan table: the limits fetchUserInfo reports for a tier. */
    public static final class Plan {
        public final String tier;
        public final int maxSyncableMinutes;
        public final int maxAlbumCount;
        public final boolean paid;

        Plan(String tier, int maxSyncableMinutes, int maxAlbumCount, boolean paid) {
            this.tier = tier;
            this.maxSyncableMinutes = maxSyncableMinutes;
            this.maxAlbumCount = maxAlbumCount;
            this.paid = paid;
        }
    }

    public static final String DEFAULT_TIER = "free";
    /** Extra sync minutes that both the new user and the referrer get for a used referral code. */
    public static int REFERRAL_BONUS_MINUTES = 30;

    private static final Map<String, Plan> PLANS = new LinkedHashMap<>();
    /** Subscriptions offered on Android (what a purchase would buy): SKU → paid tier. */
    private static final Map<String, String> ANDROID_SKUS = new LinkedHashMap<>();
    private static final List<String> CALLABLES = Arrays.asList("userLoggedIn", "fetchUserInfo",
            "generateUserReferralCode", "updateUserSettings", "verifyGooglePlaySubscription",
            "generateShareLink", "joinShareLink", "generateSharedAlbum", "contributeRecordingsToSharedAlbum",
            "removeRecordingFromSharedAlbum", "leaveSharedAlbum", "revokeSharedAlbum", "joinSharedAlbum",
            "deleteAlbumFully");
    private static final SecureRandom RANDOM = new SecureRandom();
    private static String linkHost;

    static {
        for (String free : new String[]{"free", "standard", "strict-feature-free", "strict-recording-count-free",
                "strict-recording-length-free", "standard-limit-ea3", "standard-limit-ea4", "standard-limit-ea5"}) {
            PLANS.put(free, new Plan(free, 600, 10, false));
        }
        PLANS.put("premium", new Plan("premium", 6000, 50, true));
        PLANS.put("pro", new Plan("pro", 30000, 200, true));
        ANDROID_SKUS.put("premium_monthly", "premium");
        ANDROID_SKUS.put("premium_yearly", "premium");
        ANDROID_SKUS.put("pro_monthly", "pro");
        ANDROID_SKUS.put("pro_yearly", "pro");
        // Triggers registered here run synchronously inside each write, while Cloud Functions runs
        // Firestore triggers asynchronously after the write is committed.
        FirestoreServer.addTrigger(FunctionsServer::onWrite);
    }

    private FunctionsServer() {
    }

    // ---------------------------------------------------------------- settings

    public static Map<String, Plan> getPlans() {
        return Collections.unmodifiableMap(PLANS);
    }

    /** Puts a user on a free tier of the plan table (e.g. "strict-feature-free"); paid tiers are refused. */
    public static void setUserTier(String uid, String tier) {
        Plan p = PLANS.get(tier);
        if (p == null || p.paid) throw new IllegalArgumentException("Not a free tier of the plan table: " + tier);
        FirestoreServer.merge("users/" + uid, map("tier", tier));
    }

    /** The https origin links are built on: set here, else a *HOST / *BASE_URL constant of the app's Constants. */
    public static String getLinkHost() {
        return linkHost != null ? linkHost : hostFromConstants();
    }

    public static void setLinkHost(String host) {
        linkHost = host == null ? null : origin(host);
    }

    private static String hostFromConstants() {
        try {
            for (Field f : Class.forName("com.brisanex.audiorecorder.Constants").getFields()) {
                String n = f.getName();
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == String.class
                        && (n.endsWith("HOST") || n.endsWith("BASE_URL"))) {
                    String v = (String) f.get(null);
                    if (v != null && !v.isEmpty()) return origin(v);
                }
            }
        } catch (Throwable ignored) {
        }
        return "https://brisanex.example";
    }

    private static String origin(String host) {
        String h = host.startsWith("http://") || host.startsWith("https://") ? host : "https://" + host;
        return h.endsWith("/") ? h.substring(0, h.length() - 1) : h;
    }

    // ---------------------------------------------------------------- callables

    /** Runs a callable for a user (null: signed out) on its (wire-form) input; returns its answer. */
    @SuppressWarnings("unchecked")
    static Object run(String name, Object input, FirebaseUser user) throws FirebaseFunctionsException {
        if (!CALLABLES.contains(name)) throw fail(Code.NOT_FOUND, "NOT_FOUND: no callable function named " + name);
        if (user == null) throw fail(Code.UNAUTHENTICATED, "The function must be called while authenticated.");
        Map<String, Object> in = input instanceof Map ? (Map<String, Object>) input : new HashMap<>();
        Caller c = new Caller(user);
        switch (name) {
            case "userLoggedIn": return userLoggedIn(c, in);
            case "fetchUserInfo": return fetchUserInfo(c);
            case "generateUserReferralCode": return generateUserReferralCode(c);
            case "updateUserSettings": return updateUserSettings(c, in);
            case "verifyGooglePlaySubscription": {
                HashMap<String, String> details = new HashMap<>();
                details.put("error_code", "purchase_not_verified");
                throw new FirebaseFunctionsException("The purchase could not be verified", Code.FAILED_PRECONDITION, details);
            }
            case "generateShareLink": return generateShareLink(c, in);
            case "joinShareLink": return joinShareLink(c, in);
            case "generateSharedAlbum": return generateSharedAlbum(c, in);
            case "contributeRecordingsToSharedAlbum": return contribute(c, in);
            case "removeRecordingFromSharedAlbum": return removeFromSharedAlbum(c, in);
            case "leaveSharedAlbum": return leaveSharedAlbum(c, in);
            case "revokeSharedAlbum": return revokeSharedAlbum(c, in);
            case "joinSharedAlbum": return joinSharedAlbum(c, in);
            default: return deleteAlbumFully(c, in);
        }
    }

    private static Object userLoggedIn(Caller c, Map<String, Object> in) {
        Map<String, Object> user = FirestoreServer.read(c.userPath());
        boolean created = user == null || user.get("created_timestamp") == null;
        HashMap<String, Object> upd = map("uid", c.uid, "name", c.name, "email", c.email, "avatar", c.avatar,
                "last_login", now(), "client_platform", in.get("clientPlatform"), "client_version", in.get("clientVersion"));
        if (created) {
            upd.put("created_timestamp", now());
            if (user == null || user.get("tier") == null) upd.put("tier", DEFAULT_TIER);
            if (user == null || user.get("user_settings") == null) upd.put("user_settings", defaultSettings());
        }
        FirestoreServer.merge(c.userPath(), upd);
        HashMap<String, Object> actions = map("user_created", map("applied", created),
                "participation", map("tier", tierOf(FirestoreServer.read(c.userPath()))));
        Object code = in.get("user_referral_code_id");
        if (code instanceof String && !((String) code).isEmpty()) {
            actions.put("user_referral_code", applyReferral(c, (String) code, created));
        }
        return map("refresh_id_token", false, "actions", actions);
    }

    private static HashMap<String, Object> applyReferral(Caller c, String code, boolean newUser) {
        Map<String, Object> codeDoc = validId(code) ? FirestoreServer.read("user_referral_codes/" + code) : null;
        Map<String, Object> user = FirestoreServer.read(c.userPath());
        // The error codes are the ones the app's ReferralResultDialogFragment knows.
        String error = "";
        if (codeDoc == null) error = "CODE_DOES_NOT_EXIST";
        else if (Boolean.FALSE.equals(codeDoc.get("active")) || c.uid.equals(codeDoc.get("owner_id"))) error = "CODE_INACTIVE";
        else if (user.get("referred_by") != null) error = "CODE_ALREADY_APPLIED";
        else if (!newUser) error = "USER_ALREADY_EXISTS";
        if (error.isEmpty()) {
            addBonus(c.uid);
            addBonus((String) codeDoc.get("owner_id"));
            FirestoreServer.merge(c.userPath(), map("referred_by", code));
            List<Object> redeemed = list(codeDoc.get("redeemed_by"));
            redeemed.add(c.uid);
            FirestoreServer.merge("user_referral_codes/" + code, map("redeemed_by", redeemed));
        }
        return map("applied", error.isEmpty(), "error", error);
    }

    private static void addBonus(String uid) {
        Map<String, Object> u = FirestoreServer.read("users/" + uid);
        long bonus = u != null && u.get("bonus_syncable_minutes") instanceof Long ? (Long) u.get("bonus_syncable_minutes") : 0;
        FirestoreServer.merge("users/" + uid, map("bonus_syncable_minutes", bonus + REFERRAL_BONUS_MINUTES));
    }

    private static Object fetchUserInfo(Caller c) {
        Map<String, Object> user = FirestoreServer.read(c.userPath());
        String tier = tierOf(user);
        Plan plan = PLANS.get(tier);
        long bonus = user != null && user.get("bonus_syncable_minutes") instanceof Long ? (Long) user.get("bonus_syncable_minutes") : 0;
        Object settings = user != null && user.get("user_settings") instanceof Map ? user.get("user_settings") : defaultSettings();
        HashMap<String, Object> android = new HashMap<>();
        for (Map.Entry<String, String> sku : ANDROID_SKUS.entrySet()) {
            Plan p = PLANS.get(sku.getValue());
            android.put(sku.getKey(), map("max_album_count", p.maxAlbumCount, "max_syncable_minutes", p.maxSyncableMinutes));
        }
        return map("refresh_id_token", false,
                "user_settings", settings,
                "user_limits", map("max_syncable_minutes", plan.maxSyncableMinutes + bonus, "max_album_count", plan.maxAlbumCount),
                "subscriptions", map("current_subscription", map("tier", tier),
                        "available_subscriptions", map("android", android)));
    }

    private static Object generateUserReferralCode(Caller c) {
        Map<String, Object> user = FirestoreServer.read(c.userPath());
        String code = user == null ? null : (String) user.get("referral_code");
        if (code == null || !FirestoreServer.exists("user_referral_codes/" + code)) {
            do {
                code = randomId(8);
            } while (FirestoreServer.exists("user_referral_codes/" + code));
            FirestoreServer.write("user_referral_codes/" + code, map("code", code, "owner_id", c.uid,
                    "created_timestamp", now(), "active", true, "redeemed_by", new ArrayList<>()));
            FirestoreServer.merge(c.userPath(), map("referral_code", code));
        }
        return map("uid", code, "link", getLinkHost() + "/invite/" + code,
                "receiver_bonus", map("user_limit_modifiers", map("additional_syncable_minutes", REFERRAL_BONUS_MINUTES)),
                "sender_bonus", map("user_limit_modifiers", map("additional_syncable_minutes", REFERRAL_BONUS_MINUTES)));
    }

    private static Object updateUserSettings(Caller c, Map<String, Object> in) throws FirebaseFunctionsException {
        Object settings = in.get("userSettings");
        Object marketing = settings instanceof Map ? ((Map<?, ?>) settings).get("marketing") : null;
        if (!(marketing instanceof Map)) throw fail(Code.INVALID_ARGUMENT, "userSettings.marketing is required");
        HashMap<String, Object> m = new HashMap<>();
        for (String kind : new String[]{"offers", "product"}) {
            ArrayList<Object> channels = new ArrayList<>();
            Object l = ((Map<?, ?>) marketing).get(kind);
            if (l != null && !(l instanceof List)) throw fail(Code.INVALID_ARGUMENT, "marketing." + kind + " must be a list");
            for (Object ch : l == null ? new ArrayList<>() : (List<?>) l) {
                if (!"email".equals(ch) && !"push".equals(ch)) throw fail(Code.INVALID_ARGUMENT, "Unknown channel " + ch);
                if (!channels.contains(ch)) channels.add(ch);
            }
            m.put(kind, channels);
        }
        FirestoreServer.merge(c.userPath(), map("user_settings", map("marketing", m)));
        return map("success", true);
    }

    private static Object generateShareLink(Caller c, Map<String, Object> in) throws FirebaseFunctionsException {
        String recId = id(in, "recordingId");
        Map<String, Object> rec = FirestoreServer.read("recordings/" + recId);
        if (rec == null) throw fail(Code.NOT_FOUND, "Recording " + recId + " is not in the cloud");
        if (!c.uid.equals(rec.get("owner_id"))) throw fail(Code.PERMISSION_DENIED, "Not the owner of recording " + recId);
        for (Map<String, Object> existing : FirestoreServer.whereEqualTo("share_links", "recording.uuid", recId).values()) {
            if (c.uid.equals(existing.get("owner_id"))) return map("link", existing.get("link"), "token", existing.get("token"));
        }
        String token = randomId(20);
        String link = getLinkHost() + "/share/" + recId + "/" + token;
        FirestoreServer.write("share_links/" + recId + ":" + token, map("recording", rec, "link", link, "token", token,
                "owner_id", c.uid, "created_timestamp", now(), "likeCount", 0, "commentCount", 0,
                "subscribers", new ArrayList<>(Collections.singletonList(c.uid))));
        return map("link", link, "token", token);
    }

    private static Object joinShareLink(Caller c, Map<String, Object> in) throws FirebaseFunctionsException {
        String path = "share_links/" + id(in, "shareLinkId");
        Map<String, Object> doc = FirestoreServer.read(path);
        if (doc == null) throw fail(Code.NOT_FOUND, "No such share link");
        List<Object> subscribers = list(doc.get("subscribers"));
        if (!subscribers.contains(c.uid)) {
            subscribers.add(c.uid);
            FirestoreServer.update(path, map("subscribers", subscribers));
        }
        return map("success", true);
    }

    private static Object generateSharedAlbum(Caller c, Map<String, Object> in) throws FirebaseFunctionsException {
        String albumId = id(in, "albumId");
        Map<String, Object> album = FirestoreServer.read("albums/" + albumId);
        if (album == null) throw fail(Code.NOT_FOUND, "Album " + albumId + " is not in the cloud");
        if (!c.uid.equals(album.get("owner_id"))) throw fail(Code.PERMISSION_DENIED, "Not the owner of album " + albumId);
        for (Map<String, Object> existing : FirestoreServer.whereEqualTo("shared_albums", "album.uuid", albumId).values()) {
            return map("token", existing.get("token"), "link", existing.get("link"), "joined_users_info", existing.get("joined_users_info"));
        }
        String token = randomId(20);
        String link = getLinkHost() + "/shared_album/" + albumId + "/" + token;
        HashMap<String, Object> joinedInfo = map(c.uid, c.memberInfo());
        HashMap<String, Object> doc = map("album", albumCopy(album), "token", token, "link", link, "owner_id", c.uid,
                "created_timestamp", now(), "joined", new ArrayList<>(Collections.singletonList(c.uid)),
                "joined_users_info", joinedInfo, "contributed_recordings", new HashMap<>(),
                "social_summary", map("like_count", 0, "comment_count", 0, "latest_comments", new HashMap<>()));
        doc.put("recordings_info", recordingsInfo(doc, album));
        FirestoreServer.write("shared_albums/" + albumId + ":" + token, doc);
        return map("token", token, "link", link, "joined_users_info", joinedInfo);
    }

    private static Object joinSharedAlbum(Caller c, Map<String, Object> in) throws FirebaseFunctionsException {
        String path = "shared_albums/" + id(in, "sharedAlbumId");
        Map<String, Object> doc = sharedAlbum(path);
        List<Object> joined = list(doc.get("joined"));
        if (!joined.contains(c.uid)) {
            joined.add(c.uid);
            HashMap<String, Object> info = asMap(doc.get("joined_users_info"));
            info.put(c.uid, c.memberInfo());
            FirestoreServer.update(path, map("joined", joined, "joined_users_info", info));
        }
        return map("success", true);
    }

    private static Object leaveSharedAlbum(Caller c, Map<String, Object> in) throws FirebaseFunctionsException {
        String path = "shared_albums/" + id(in, "sharedAlbumId");
        Map<String, Object> doc = sharedAlbum(path);
        if (c.uid.equals(ownerOf(doc))) throw fail(Code.FAILED_PRECONDITION, "The owner can't leave the shared album");
        List<Object> joined = list(doc.get("joined"));
        joined.remove(c.uid);
        HashMap<String, Object> info = asMap(doc.get("joined_users_info"));
        info.remove(c.uid);
        FirestoreServer.update(path, map("joined", joined, "joined_users_info", info));
        return map("success", true);
    }

    private static Object revokeSharedAlbum(Caller c, Map<String, Object> in) throws FirebaseFunctionsException {
        String path = "shared_albums/" + id(in, "sharedAlbumId");
        Map<String, Object> doc = sharedAlbum(path);
        if (!c.uid.equals(ownerOf(doc))) throw fail(Code.PERMISSION_DENIED, "Only the owner can stop sharing");
        FirestoreServer.deleteRecursive(path);
        return map("success", true);
    }

    private static Object deleteAlbumFully(Caller c, Map<String, Object> in) throws FirebaseFunctionsException {
        String albumId = id(in, "albumId");
        Map<String, Object> album = FirestoreServer.read("albums/" + albumId);
        Map<String, Map<String, Object>> shared = FirestoreServer.whereEqualTo("shared_albums", "album.uuid", albumId);
        if (album == null && shared.isEmpty()) throw fail(Code.NOT_FOUND, "Album " + albumId + " not found");
        Object owner = album != null ? album.get("owner_id") : ownerOf(shared.values().iterator().next());
        if (!c.uid.equals(owner)) throw fail(Code.PERMISSION_DENIED, "Only the owner can delete the album");
        for (String docId : shared.keySet()) FirestoreServer.deleteRecursive("shared_albums/" + docId);
        if (album != null) FirestoreServer.deleteRecursive("albums/" + albumId);
        return map("success", true);
    }

    private static Object contribute(Caller c, Map<String, Object> in) throws FirebaseFunctionsException {
        String path = "shared_albums/" + id(in, "sharedAlbumId");
        Map<String, Object> doc = sharedAlbum(path);
        if (!list(doc.get("joined")).contains(c.uid)) throw fail(Code.PERMISSION_DENIED, "Not a member of the shared album");
        HashMap<String, Object> contributed = asMap(doc.get("contributed_recordings"));
        HashMap<String, Object> info = asMap(doc.get("recordings_info"));
        for (String recId : recordingIds(in)) {
            Map<String, Object> rec = FirestoreServer.read("recordings/" + recId);
            if (rec == null) throw fail(Code.NOT_FOUND, "Recording " + recId + " is not in the cloud");
            if (!c.uid.equals(rec.get("owner_id"))) throw fail(Code.PERMISSION_DENIED, "Not the owner of recording " + recId);
            contributed.put(recId, rec);
            info.put(recId, map("added_at", now(), "added_by", c.uid));
        }
        FirestoreServer.update(path, map("contributed_recordings", contributed, "recordings_info", info));
        return map("success", true);
    }

    private static Object removeFromSharedAlbum(Caller c, Map<String, Object> in) throws FirebaseFunctionsException {
        String path = "shared_albums/" + id(in, "sharedAlbumId");
        Map<String, Object> doc = sharedAlbum(path);
        if (!list(doc.get("joined")).contains(c.uid)) throw fail(Code.PERMISSION_DENIED, "Not a member of the shared album");
        boolean isOwner = c.uid.equals(ownerOf(doc));
        HashMap<String, Object> contributed = asMap(doc.get("contributed_recordings"));
        HashMap<String, Object> info = asMap(doc.get("recordings_info"));
        HashMap<String, Object> ownRecordings = asMap(asMap(doc.get("album")).get("recordings"));
        List<String> fromAlbum = new ArrayList<>();
        for (String recId : recordingIds(in)) {
            if (contributed.get(recId) instanceof Map) {
                if (!isOwner && !c.uid.equals(((Map<?, ?>) contributed.get(recId)).get("owner_id"))) {
                    throw fail(Code.PERMISSION_DENIED, "Only the contributor or the owner can remove " + recId);
                }
                contributed.remove(recId);
                info.remove(recId);
            } else if (ownRecordings.containsKey(recId)) {
                if (!isOwner) throw fail(Code.PERMISSION_DENIED, "Only the owner can remove " + recId);
                fromAlbum.add(recId);
            } else {
                throw fail(Code.NOT_FOUND, "Recording " + recId + " is not in the shared album");
            }
        }
        FirestoreServer.update(path, map("contributed_recordings", contributed, "recordings_info", info));
        String albumPath = "albums/" + asMap(doc.get("album")).get("uuid");
        Map<String, Object> album = FirestoreServer.read(albumPath);
        if (album != null && !fromAlbum.isEmpty()) {
            HashMap<String, Object> recs = asMap(album.get("recordings"));
            HashMap<String, Object> addedAt = asMap(album.get("recordings_added_at"));
            for (String recId : fromAlbum) {
                recs.remove(recId);
                addedAt.remove(recId);
            }
            FirestoreServer.update(albumPath, map("recordings", recs, "recordings_added_at", addedAt));
        }
        return map("success", true);
    }

    // ---------------------------------------------------------------- triggers

    private static void onWrite(String path, Map<String, Object> before, Map<String, Object> after) {
        String[] s = path.split("/");
        if (s.length == 2 && s[0].equals("recordings") && after != null) {
            onRecordingWritten(s[1], after);
        } else if (s.length == 2 && s[0].equals("albums") && after != null) {
            onAlbumWritten(s[1], after);
        } else if (s.length == 2 && s[0].equals("shared_albums")) {
            // The public preview a link shows before joining follows its shared album.
            if (after == null) FirestoreServer.delete("shared_album_previews/" + s[1]);
            else FirestoreServer.write("shared_album_previews/" + s[1], preview(after));
        } else if (s.length == 4 && s[0].equals("shared_albums") && s[2].equals("comments")) {
            onAlbumCommentWritten(s[1]);
        } else if (s.length == 4 && s[0].equals("share_links") && (s[2].equals("comments") || s[2].equals("likes"))) {
            String parent = "share_links/" + s[1];
            if (FirestoreServer.exists(parent)) {
                FirestoreServer.update(parent, map("commentCount", FirestoreServer.collection(parent + "/comments").size(),
                        "likeCount", FirestoreServer.collection(parent + "/likes").size()));
            }
        }
    }

    /** A recording's copies (share links, its owner's albums, shared albums it was given to) follow it. */
    private static void onRecordingWritten(String recId, Map<String, Object> rec) {
        for (String docId : FirestoreServer.whereEqualTo("share_links", "recording.uuid", recId).keySet()) {
            FirestoreServer.update("share_links/" + docId, map("recording", rec));
        }
        Object owner = rec.get("owner_id");
        if (owner != null) {
            for (Map.Entry<String, Map<String, Object>> e : FirestoreServer.whereEqualTo("albums", "owner_id", owner).entrySet()) {
                HashMap<String, Object> recs = asMap(e.getValue().get("recordings"));
                if (recs.containsKey(recId)) {
                    recs.put(recId, rec);
                    FirestoreServer.update("albums/" + e.getKey(), map("recordings", recs));
                }
            }
        }
        for (Map.Entry<String, Map<String, Object>> e : FirestoreServer.collection("shared_albums").entrySet()) {
            HashMap<String, Object> contributed = asMap(e.getValue().get("contributed_recordings"));
            if (contributed.containsKey(recId)) {
                contributed.put(recId, rec);
                FirestoreServer.update("shared_albums/" + e.getKey(), map("contributed_recordings", contributed));
            }
        }
    }

    /** The owner edits the albums document; its shared album carries a copy of it. */
    private static void onAlbumWritten(String albumId, Map<String, Object> album) {
        for (Map.Entry<String, Map<String, Object>> e : FirestoreServer.whereEqualTo("shared_albums", "album.uuid", albumId).entrySet()) {
            FirestoreServer.update("shared_albums/" + e.getKey(),
                    map("album", albumCopy(album), "recordings_info", recordingsInfo(e.getValue(), album)));
        }
    }

    private static void onAlbumCommentWritten(String sharedDocId) {
        String parent = "shared_albums/" + sharedDocId;
        if (!FirestoreServer.exists(parent)) return;
        List<Map.Entry<String, Map<String, Object>>> comments =
                new ArrayList<>(FirestoreServer.collection(parent + "/comments").entrySet());
        Collections.sort(comments, (a, b) -> compareTimes(b.getValue().get("created_timestamp"), a.getValue().get("created_timestamp")));
        HashMap<String, Object> latest = new HashMap<>();
        for (Map.Entry<String, Map<String, Object>> e : comments.subList(0, Math.min(3, comments.size()))) {
            Map<String, Object> v = e.getValue();
            latest.put(e.getKey(), map("created_timestamp", v.get("created_timestamp"), "text", v.get("text"),
                    "owner_id", v.get("owner_id"), "owner_name", v.get("owner_name"),
                    "owner_avatar", v.get("owner_avatar"), "recording_id", v.get("recording_id")));
        }
        FirestoreServer.update(parent, map("social_summary.comment_count", comments.size(), "social_summary.latest_comments", latest));
    }

    private static int compareTimes(Object a, Object b) {
        if (!(a instanceof Timestamp)) return b instanceof Timestamp ? -1 : 0;
        if (!(b instanceof Timestamp)) return 1;
        return ((Timestamp) a).compareTo((Timestamp) b);
    }

    private static HashMap<String, Object> preview(Map<String, Object> shared) {
        HashMap<String, Object> album = asMap(shared.get("album"));
        HashMap<String, Object> recordings = asMap(album.get("recordings"));
        recordings.putAll(asMap(shared.get("contributed_recordings")));
        return map("album", map("uuid", album.get("uuid"), "owner_id", album.get("owner_id"), "title", album.get("title"),
                        "description", album.get("description"), "created_timestamp", album.get("created_timestamp")),
                "token", shared.get("token"), "link", shared.get("link"), "recordings", recordings,
                "joined_users_info", shared.get("joined_users_info"), "social_summary", shared.get("social_summary"));
    }

    /** When each recording came into the shared album: the owner's from recordings_added_at, the rest kept. */
    private static HashMap<String, Object> recordingsInfo(Map<String, Object> shared, Map<String, Object> album) {
        HashMap<String, Object> info = asMap(shared.get("recordings_info"));
        HashMap<String, Object> recs = asMap(album.get("recordings"));
        HashMap<String, Object> addedAt = asMap(album.get("recordings_added_at"));
        HashMap<String, Object> contributed = asMap(shared.get("contributed_recordings"));
        info.keySet().removeIf(id -> !recs.containsKey(id) && !contributed.containsKey(id));
        for (String recId : recs.keySet()) {
            Object at = addedAt.get(recId) instanceof Timestamp ? addedAt.get(recId) : null;
            if (at == null && info.get(recId) instanceof Map) at = ((Map<?, ?>) info.get(recId)).get("added_at");
            info.put(recId, map("added_at", at != null ? at : now(), "added_by", album.get("owner_id")));
        }
        return info;
    }

    private static HashMap<String, Object> albumCopy(Map<String, Object> album) {
        HashMap<String, Object> copy = new HashMap<>(album);
        copy.remove("_metadata");
        if (!(copy.get("recordings") instanceof Map)) copy.put("recordings", new HashMap<>());
        return copy;
    }

    // ---------------------------------------------------------------- helpers

    /** The signed-in caller, as the ID token names them. */
    private static final class Caller {
        final String uid;
        final String name;
        final String email;
        final String avatar;

        Caller(FirebaseUser u) {
            uid = u.getUid();
            name = u.getDisplayName() == null ? "" : u.getDisplayName();
            email = u.getEmail() == null ? "" : u.getEmail();
            avatar = u.getPhotoUrl() == null ? "" : u.getPhotoUrl().toString();
        }

        String userPath() {
            return "users/" + uid;
        }

        HashMap<String, Object> memberInfo() {
            return map("name", name, "avatar", avatar, "joined_at", now());
        }
    }

    private static String tierOf(Map<String, Object> user) {
        Object t = user == null ? null : user.get("tier");
        Plan p = t instanceof String ? PLANS.get(t) : null;
        return p == null || p.paid ? DEFAULT_TIER : p.tier;
    }

    private static HashMap<String, Object> defaultSettings() {
        return map("marketing", map("offers", new ArrayList<>(), "product", new ArrayList<>()));
    }

    private static Map<String, Object> sharedAlbum(String path) throws FirebaseFunctionsException {
        Map<String, Object> doc = FirestoreServer.read(path);
        if (doc == null) throw fail(Code.NOT_FOUND, "The shared album doesn't exist");
        return doc;
    }

    private static Object ownerOf(Map<String, Object> sharedDoc) {
        Object owner = sharedDoc.get("owner_id");
        return owner != null ? owner : asMap(sharedDoc.get("album")).get("owner_id");
    }

    private static List<String> recordingIds(Map<String, Object> in) throws FirebaseFunctionsException {
        List<String> ids = new ArrayList<>();
        if (in.get("recordingIds") instanceof List) {
            for (Object o : (List<?>) in.get("recordingIds")) if (o instanceof String) ids.add((String) o);
        }
        if (in.get("recordingId") instanceof String) ids.add((String) in.get("recordingId"));
        if (ids.isEmpty()) throw fail(Code.INVALID_ARGUMENT, "recordingIds is required");
        for (String id : ids) if (!validId(id)) throw fail(Code.INVALID_ARGUMENT, "Bad recording id " + id);
        return ids;
    }

    private static String id(Map<String, Object> in, String key) throws FirebaseFunctionsException {
        Object v = in.get(key);
        if (!(v instanceof String) || !validId((String) v)) throw fail(Code.INVALID_ARGUMENT, key + " is required");
        return (String) v;
    }

    private static boolean validId(String id) {
        return !id.isEmpty() && !id.contains("/") && !id.contains(".");
    }

    private static FirebaseFunctionsException fail(Code code, String message) {
        return new FirebaseFunctionsException(message, code, null);
    }

    private static Timestamp now() {
        return new Timestamp(new Date());
    }

    private static String randomId(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < length; i++) b.append(chars.charAt(RANDOM.nextInt(chars.length())));
        return b.toString();
    }

    private static HashMap<String, Object> map(Object... keysAndValues) {
        HashMap<String, Object> m = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    @SuppressWarnings("unchecked")
    private static HashMap<String, Object> asMap(Object value) {
        return value instanceof Map ? new HashMap<>((Map<String, Object>) value) : new HashMap<>();
    }

    private static List<Object> list(Object value) {
        return value instanceof List ? new ArrayList<>((List<?>) value) : new ArrayList<>();
    }

    /**
     * What crosses the wire, as the SDK encodes a call's data and decodes its answer (JSON):
     * HashMap, ArrayList, String, Boolean, Integer (Long beyond int), Double; a Timestamp or Date
     * becomes {_seconds, _nanoseconds}, a GeoPoint {_latitude, _longitude}.
     */
    static Object wire(Object v) {
        if (v == null || v instanceof String || v instanceof Boolean) return v;
        if (v instanceof Number) {
            double d = ((Number) v).doubleValue();
            boolean integral = !(v instanceof Float || v instanceof Double) || (d == Math.rint(d) && !Double.isInfinite(d));
            if (!integral) return d;
            long l = (v instanceof Float || v instanceof Double) ? (long) d : ((Number) v).longValue();
            return l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE ? (Object) (int) l : (Object) l;
        }
        if (v instanceof Date) return wire(new Timestamp((Date) v));
        if (v instanceof Timestamp) {
            return map("_seconds", wire(((Timestamp) v).getSeconds()), "_nanoseconds", ((Timestamp) v).getNanoseconds());
        }
        if (v instanceof GeoPoint) return map("_latitude", ((GeoPoint) v).getLatitude(), "_longitude", ((GeoPoint) v).getLongitude());
        if (v instanceof Map) {
            HashMap<String, Object> m = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) m.put(String.valueOf(e.getKey()), wire(e.getValue()));
            return m;
        }
        if (v instanceof Collection || v instanceof Object[]) {
            ArrayList<Object> l = new ArrayList<>();
            for (Object o : v instanceof Collection ? (Collection<?>) v : Arrays.asList((Object[]) v)) l.add(wire(o));
            return l;
        }
        // Any other type becomes its toString() here, whereas the SDK's callable serializer throws
        // IllegalArgumentException for a value it cannot encode as JSON.
        return v.toString();
    }
}
