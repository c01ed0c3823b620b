// Stand-in for Cloud Firestore (com.google.firebase.firestore), which is not available to this
// build. This class is the "server": one document database held in this process and shared by
// every FirebaseFirestore.getInstance(). It keeps documents by path (collections, documents,
// subcollections), applies set/merge/update/delete, answers queries, runs the registered write
// triggers (the Functions stand-in registers the backend's triggers here) and delivers snapshot
// changes to listeners on the main thread. Its public static methods are the server-side API for
// the Functions stand-in and for tests (seed, read, reset); they act at once and need no Looper
// except to notify listeners.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FirestoreServer {

    /** Called after every document write that changed something; before/after are copies, null when absent. */
    public interface WriteTrigger {
        void onWrite(String docPath, Map<String, Object> before, Map<String, Object> after);
    }

    private static final String TAG = "FirestoreStandIn";
    private static final Object LOCK = new Object();
    private static final TreeMap<String, HashMap<String, Object>> DOCS = new TreeMap<>();
    private static final List<Watch> WATCHES = new ArrayList<>();
    private static final List<WriteTrigger> TRIGGERS = new CopyOnWriteArrayList<>();
    private static int triggerDepth;

    static {
        // The backend's triggers live with the Functions stand-in; load it so they are registered.
        try {
            Class.forName("com.google.firebase.functions.FunctionsServer");
        } catch (Throwable ignored) {
        }
    }

    private FirestoreServer() {
    }

    // ---------------------------------------------------------------- server-side API

    /** Removes every document and every snapshot listener (triggers stay registered). */
    public static void reset() {
        synchronized (LOCK) {
            DOCS.clear();
            for (Watch w : WATCHES) w.removed = true;
            WATCHES.clear();
        }
    }

    public static void addTrigger(WriteTrigger trigger) {
        if (!TRIGGERS.contains(trigger)) TRIGGERS.add(trigger);
    }

    /** A deep copy of the document's fields, or null when it does not exist. */
    public static Map<String, Object> read(String docPath) {
        synchronized (LOCK) {
            HashMap<String, Object> d = DOCS.get(checkDoc(docPath));
            return d == null ? null : copyMap(d);
        }
    }

    public static boolean exists(String docPath) {
        return read(docPath) != null;
    }

    /** Replaces the document (creates it when missing). Values are stored as the SDK stores them. */
    public static void write(String docPath, Map<String, ?> data) {
        put(checkDoc(docPath), encodeMap(data, false));
    }

    /** set(data, SetOptions.merge()): nested maps are merged, FieldValue.delete() removes a field. */
    public static void merge(String docPath, Map<String, ?> data) {
        synchronized (LOCK) {
            String p = checkDoc(docPath);
            HashMap<String, Object> d = DOCS.containsKey(p) ? copyMap(DOCS.get(p)) : new HashMap<>();
            mergeInto(d, data);
            put(p, d);
        }
    }

    /**
     * update(): keys are field paths ("a.b.c"); a value replaces that field, FieldValue.delete()
     * removes it. Returns false (and changes nothing) when the document does not exist.
     */
    public static boolean update(String docPath, Map<String, ?> fieldPathsAndValues) {
        synchronized (LOCK) {
            String p = checkDoc(docPath);
            if (!DOCS.containsKey(p)) return false;
            HashMap<String, Object> d = copyMap(DOCS.get(p));
            for (Map.Entry<String, ?> e : fieldPathsAndValues.entrySet()) {
                setPath(d, e.getKey(), e.getValue());
            }
            put(p, d);
            return true;
        }
    }

    /** Deletes the document only (its subcollections stay, as in Firestore). */
    public static void delete(String docPath) {
        put(checkDoc(docPath), null);
    }

    /** Deletes the document and every document under it (its subcollections). */
    public static void deleteRecursive(String docPath) {
        String p = checkDoc(docPath);
        List<String> paths = new ArrayList<>();
        synchronized (LOCK) {
            for (String k : DOCS.keySet()) if (k.equals(p) || k.startsWith(p + "/")) paths.add(k);
        }
        for (String k : paths) put(k, null);
    }

    /** Every document of a collection, id → copy of its fields, in id order. */
    public static Map<String, Map<String, Object>> collection(String collectionPath) {
        return find(new Query(checkCollection(collectionPath), new ArrayList<>()));
    }

    /** The documents of a collection whose field (a field path) equals value. */
    public static Map<String, Map<String, Object>> whereEqualTo(String collectionPath, String field, Object value) {
        return find(new Query(checkCollection(collectionPath), new ArrayList<>()).whereEqualTo(field, value));
    }

    /** The documents of a collection whose array field contains value. */
    public static Map<String, Map<String, Object>> whereArrayContains(String collectionPath, String field, Object value) {
        return find(new Query(checkCollection(collectionPath), new ArrayList<>()).whereArrayContains(field, value));
    }

    private static Map<String, Map<String, Object>> find(Query q) {
        Map<String, Map<String, Object>> out = new LinkedHashMap<>();
        for (Map.Entry<String, HashMap<String, Object>> e : evaluate(q).entrySet()) {
            out.put(lastSegment(e.getKey()), e.getValue());
        }
        return out;
    }

    // ---------------------------------------------------------------- store internals

    /** Sets (data != null) or deletes a document, then notifies listeners and runs triggers. */
    private static void put(String path, HashMap<String, Object> data) {
        HashMap<String, Object> before;
        synchronized (LOCK) {
            before = DOCS.get(path);
            if (Objects.equals(before, data)) return;
            if (data == null) DOCS.remove(path); else DOCS.put(path, data);
            scheduleDispatch();
        }
        if (TRIGGERS.isEmpty()) return;
        synchronized (LOCK) {
            if (triggerDepth > 8) {
                Log.w(TAG, "Trigger depth exceeded at " + path);
                return;
            }
            triggerDepth++;
        }
        try {
            for (WriteTrigger t : TRIGGERS) {
                try {
                    t.onWrite(path, before == null ? null : copyMap(before), data == null ? null : copyMap(data));
                } catch (RuntimeException e) {
                    Log.w(TAG, "Trigger failed for " + path, e);
                }
            }
        } finally {
            synchronized (LOCK) {
                triggerDepth--;
            }
        }
    }

    /** Documents matching a query, path → copy, in path (id) order. */
    static LinkedHashMap<String, HashMap<String, Object>> evaluate(Query q) {
        LinkedHashMap<String, HashMap<String, Object>> out = new LinkedHashMap<>();
        synchronized (LOCK) {
            String prefix = q.collectionPath + "/";
            for (Map.Entry<String, HashMap<String, Object>> e : DOCS.tailMap(prefix).entrySet()) {
                String k = e.getKey();
                if (!k.startsWith(prefix)) break;
                if (k.indexOf('/', prefix.length()) >= 0) continue; // a subcollection's document
                if (q.matches(e.getValue())) out.put(k, copyMap(e.getValue()));
            }
        }
        return out;
    }

    static HashMap<String, Object> readRaw(String docPath) {
        synchronized (LOCK) {
            HashMap<String, Object> d = DOCS.get(docPath);
            return d == null ? null : copyMap(d);
        }
    }

    static String checkDoc(String path) {
        String p = normalize(path);
        if (p.split("/").length % 2 != 0) throw new IllegalArgumentException("Not a document path: " + path);
        return p;
    }

    static String checkCollection(String path) {
        String p = normalize(path);
        if (p.split("/").length % 2 != 1) throw new IllegalArgumentException("Not a collection path: " + path);
        return p;
    }

    private static String normalize(String path) {
        if (path == null || path.isEmpty() || path.startsWith("/") || path.endsWith("/") || path.contains("//")) {
            throw new IllegalArgumentException("Invalid path: " + path);
        }
        return path;
    }

    static String lastSegment(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    // ---------------------------------------------------------------- values

    /** Converts a value to the stored form: Long, Double, Timestamp, HashMap, ArrayList... */
    static Object encode(Object v, boolean allowDelete) {
        if (v == null || v instanceof String || v instanceof Boolean || v instanceof Timestamp || v instanceof GeoPoint) {
            return v;
        }
        if (v instanceof FieldValue) {
            if (!allowDelete) {
                throw new IllegalArgumentException("FieldValue.delete() can only be used with update() and set() with SetOptions.merge()");
            }
            return v;
        }
        if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte) return ((Number) v).longValue();
        if (v instanceof Float || v instanceof Double) return ((Number) v).doubleValue();
        if (v instanceof Date) return new Timestamp((Date) v);
        if (v instanceof Map) return encodeMap((Map<?, ?>) v, allowDelete);
        if (v instanceof List) {
            ArrayList<Object> l = new ArrayList<>();
            for (Object o : (List<?>) v) l.add(encode(o, false));
            return l;
        }
        if (v instanceof Object[]) return encode(java.util.Arrays.asList((Object[]) v), false);
        throw new IllegalArgumentException("Unsupported value type for Firestore stand-in: " + v.getClass().getName());
    }

    static HashMap<String, Object> encodeMap(Map<?, ?> m, boolean allowDelete) {
        HashMap<String, Object> out = new HashMap<>();
        for (Map.Entry<?, ?> e : m.entrySet()) {
            if (!(e.getKey() instanceof String)) throw new IllegalArgumentException("Map keys must be Strings");
            out.put((String) e.getKey(), encode(e.getValue(), allowDelete));
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private static void mergeInto(HashMap<String, Object> target, Map<String, ?> src) {
        for (Map.Entry<String, ?> e : src.entrySet()) {
            Object v = e.getValue();
            if (v instanceof FieldValue) {
                target.remove(e.getKey());
            } else if (v instanceof Map && !((Map<?, ?>) v).isEmpty()) {
                Object cur = target.get(e.getKey());
                HashMap<String, Object> sub = cur instanceof HashMap ? (HashMap<String, Object>) cur : new HashMap<>();
                mergeInto(sub, (Map<String, ?>) v);
                target.put(e.getKey(), sub);
            } else {
                target.put(e.getKey(), encode(v, false));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static void setPath(HashMap<String, Object> doc, String fieldPath, Object value) {
        String[] parts = fieldPath.split("\\.");
        HashMap<String, Object> cur = doc;
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = cur.get(parts[i]);
            if (!(next instanceof HashMap)) {
                if (value instanceof FieldValue) return; // nothing to delete
                next = new HashMap<String, Object>();
                cur.put(parts[i], next);
            }
            cur = (HashMap<String, Object>) next;
        }
        String leaf = parts[parts.length - 1];
        if (value instanceof FieldValue) cur.remove(leaf); else cur.put(leaf, encode(value, false));
    }

    /** The value at a field path ("a.b") of a document's fields, or null. */
    static Object getPath(Map<String, Object> doc, String fieldPath) {
        Object cur = doc;
        for (String part : fieldPath.split("\\.")) {
            if (!(cur instanceof Map)) return null;
            cur = ((Map<?, ?>) cur).get(part);
        }
        return cur;
    }

    static HashMap<String, Object> copyMap(Map<String, Object> m) {
        HashMap<String, Object> out = new HashMap<>();
        for (Map.Entry<String, Object> e : m.entrySet()) out.put(e.getKey(), copy(e.getValue()));
        return out;
    }

    @SuppressWarnings("unchecked")
    static Object copy(Object v) {
        if (v instanceof Map) return copyMap((Map<String, Object>) v);
        if (v instanceof List) {
            ArrayList<Object> l = new ArrayList<>();
            for (Object o : (List<?>) v) l.add(copy(o));
            return l;
        }
        return v;
    }

    /** Firestore equality: numbers compare by value whatever their type. */
    static boolean valuesEqual(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            if (a instanceof Long && b instanceof Long) return a.equals(b);
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        return Objects.equals(a, b);
    }

    // ---------------------------------------------------------------- tasks and listeners

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** A task that completes on the main thread, as the SDK's do. */
    static <T> Task<T> completed(final T result, final Exception error) {
        final TaskCompletionSource<T> tcs = new TaskCompletionSource<>();
        post(() -> {
            if (error == null) tcs.setResult(result); else tcs.setException(error);
        });
        return tcs.getTask();
    }

    static ListenerRegistration listen(Query query, String docPath, EventListener<?> listener) {
        Watch w = new Watch(query, docPath, listener);
        synchronized (LOCK) {
            WATCHES.add(w);
            scheduleDispatch();
        }
        return w;
    }

    /**
     * One pass per write, not coalesced with a flag: a pass left in a Looper that a test harness
     * cleared must not stop later deliveries. A pass that finds nothing new delivers nothing.
     */
    private static void scheduleDispatch() {
        post(FirestoreServer::dispatch);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void dispatch() {
        List<Watch> watches;
        synchronized (LOCK) {
            watches = new ArrayList<>(WATCHES);
        }
        RuntimeException thrown = null;
        for (Watch w : watches) {
            if (w.removed) continue;
            Object snapshot = w.query != null ? w.nextQuerySnapshot() : w.nextDocumentSnapshot();
            if (snapshot != null && !w.removed) {
                try {
                    ((EventListener) w.listener).onEvent(snapshot, null);
                } catch (RuntimeException e) {
                    // As in the SDK, a listener's exception is not swallowed (it reaches the
                    // main thread); the other listeners are still served first.
                    if (thrown == null) thrown = e;
                }
            }
        }
        if (thrown != null) throw thrown;
    }

    /** One snapshot listener: remembers what it last delivered so it can send the differences. */
    private static final class Watch implements ListenerRegistration {
        final Query query;
        final String docPath;
        final EventListener<?> listener;
        LinkedHashMap<String, HashMap<String, Object>> last;
        boolean delivered;
        volatile boolean removed;

        Watch(Query query, String docPath, EventListener<?> listener) {
            this.query = query;
            this.docPath = docPath;
            this.listener = listener;
        }

        QuerySnapshot nextQuerySnapshot() {
            LinkedHashMap<String, HashMap<String, Object>> now = evaluate(query);
            List<DocumentChange> changes = new ArrayList<>();
            if (last != null) {
                for (Map.Entry<String, HashMap<String, Object>> e : last.entrySet()) {
                    if (!now.containsKey(e.getKey())) {
                        changes.add(new DocumentChange(DocumentChange.Type.REMOVED, new QueryDocumentSnapshot(e.getKey(), e.getValue())));
                    }
                }
            }
            for (Map.Entry<String, HashMap<String, Object>> e : now.entrySet()) {
                HashMap<String, Object> old = last == null ? null : last.get(e.getKey());
                if (old == null) {
                    changes.add(new DocumentChange(DocumentChange.Type.ADDED, new QueryDocumentSnapshot(e.getKey(), e.getValue())));
                } else if (!old.equals(e.getValue())) {
                    changes.add(new DocumentChange(DocumentChange.Type.MODIFIED, new QueryDocumentSnapshot(e.getKey(), e.getValue())));
                }
            }
            boolean first = last == null;
            last = now;
            if (!first && changes.isEmpty()) return null;
            List<DocumentSnapshot> docs = new ArrayList<>();
            for (Map.Entry<String, HashMap<String, Object>> e : now.entrySet()) {
                docs.add(new QueryDocumentSnapshot(e.getKey(), e.getValue()));
            }
            return new QuerySnapshot(docs, changes);
        }

        DocumentSnapshot nextDocumentSnapshot() {
            HashMap<String, Object> now = readRaw(docPath);
            HashMap<String, Object> old = last == null ? null : last.get(docPath);
            if (delivered && Objects.equals(old, now)) return null;
            delivered = true;
            last = new LinkedHashMap<>();
            if (now != null) last.put(docPath, now);
            return new DocumentSnapshot(docPath, now);
        }

        @Override
        public void remove() {
            synchronized (LOCK) {
                removed = true;
                WATCHES.remove(this);
            }
        }
    }
}
