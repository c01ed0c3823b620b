// Stand-in for Cloud Storage for Firebase (com.google.firebase.storage), which is not available
// to this build. Objects are plain files under <root>/<bucket>/<object path>; the root is
// <java.io.tmpdir>/storage-standin unless setRootDirectory (stand-in only) picks another.
// Download URLs are file:// URLs of the object with its path as one encoded last segment
// (file:///<root>/<bucket>/users%2Fu1%2Faudio%2Fa.m4a): a player can open them, their last path
// segment is the object path, and getReferenceFromUrl resolves them back.
package com.google.firebase.storage;

import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.util.List;

public class FirebaseStorage {
    static final String DEFAULT_BUCKET = "default-bucket";
    private static File rootDirectory = new File(System.getProperty("java.io.tmpdir"), "storage-standin");
    private static FirebaseStorage instance;

    private FirebaseStorage() {
    }

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) {
            instance = new FirebaseStorage();
        }
        return instance;
    }

    /** Stand-in only: where the objects are kept (tests may point it at a temporary folder). */
    public static synchronized void setRootDirectory(File directory) {
        rootDirectory = directory;
    }

    /** Stand-in only: the folder that holds one subfolder per bucket. */
    public static synchronized File getRootDirectory() {
        return rootDirectory;
    }

    public StorageReference getReference() {
        return new StorageReference(DEFAULT_BUCKET, "");
    }

    /** Accepts this stand-in's file:// download URLs, gs://bucket/path and .../v0/b/bucket/o/path URLs. */
    public StorageReference getReferenceFromUrl(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String path = uri.getPath();
        if ("gs".equals(scheme) && !TextUtils.isEmpty(uri.getAuthority())) {
            return new StorageReference(uri.getAuthority(), path == null ? "" : path);
        }
        if ("file".equals(scheme) && path != null) {
            String root = getRootDirectory().getAbsolutePath() + "/";
            int slash = path.indexOf('/', root.length());
            if (path.startsWith(root) && slash > root.length()) {
                return new StorageReference(path.substring(root.length(), slash), path.substring(slash + 1));
            }
        }
        if ("http".equals(scheme) || "https".equals(scheme)) {
            List<String> segments = uri.getPathSegments();
            int b = segments.indexOf("b");
            if (b >= 0 && segments.size() > b + 3 && "o".equals(segments.get(b + 2))) {
                return new StorageReference(segments.get(b + 1),
                        TextUtils.join("/", segments.subList(b + 3, segments.size())));
            }
        }
        throw new IllegalArgumentException("The storage Uri could not be parsed: " + url);
    }

    static File objectFile(String bucket, String path) {
        return new File(new File(getRootDirectory(), bucket), path);
    }

    static Uri downloadUrl(String bucket, String path) {
        return Uri.fromFile(new File(getRootDirectory(), bucket)).buildUpon().appendPath(path).build();
    }
}
