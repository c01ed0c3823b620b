// Stand-in for Cloud Storage for Firebase (com.google.firebase.storage), which is not available
// to this build. A path in a bucket; its object is a file in FirebaseStorage's root folder.
package com.google.firebase.storage;

import android.net.Uri;
import android.text.TextUtils;

import com.google.android.gms.tasks.Task;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a bucket and a slash-trimmed path, and maps each upload, download, URL lookup and delete
 * onto a local file from FirebaseStorage.objectFile, copying bytes in 64 KiB chunks; a missing
 * object or an empty path fails with StorageException.notFound.
 */
public class StorageReference {
    private final String bucket;
    private final String path;

    StorageReference(String bucket, String path) {
        this.bucket = bucket;
        this.path = normalize(path);
    }

    private static String normalize(String path) {
        List<String> parts = new ArrayList<>();
        for (String part : path.split("/")) {
            if (!part.isEmpty()) {
                parts.add(part);
            }
        }
        return TextUtils.join("/", parts);
    }

    public StorageReference child(String pathString) {
        return new StorageReference(bucket, path + "/" + pathString);
    }

    public UploadTask putFile(final Uri uri, StorageMetadata metadata) {
        return new UploadTask(() -> {
            File source;
            if ("file".equals(uri.getScheme())) {
                source = new File(uri.getPath());
            } else if (uri.getScheme() == null) {
                source = new File(uri.toString());
            } else {
                // Real Firebase also uploads content URIs; this stub takes only file URIs or
                // scheme-less paths and throws for the rest.
                throw new IllegalArgumentException("Only file uris can be uploaded here: " + uri);
            }
            if (!source.isFile()) {
                throw new FileNotFoundException(source.getPath());
            }
            copy(source, FirebaseStorage.objectFile(bucket, path));
            return new UploadTask.TaskSnapshot();
        });
    }

    public FileDownloadTask getFile(final File destinationFile) {
        return new FileDownloadTask(() -> {
            copy(existingObject(), destinationFile);
            return new FileDownloadTask.TaskSnapshot();
        });
    }

    public Task<Uri> getDownloadUrl() {
        return StorageTask.call(() -> {
            existingObject();
            return FirebaseStorage.downloadUrl(bucket, path);
        });
    }

    public Task<Void> delete() {
        return StorageTask.call(() -> {
            if (!existingObject().delete()) {
                throw new IOException("Could not delete " + this);
            }
            return null;
        });
    }

    private File existingObject() throws StorageException {
        File file = FirebaseStorage.objectFile(bucket, path);
        if (path.isEmpty() || !file.isFile()) {
            throw StorageException.notFound();
        }
        return file;
    }

    private static void copy(File from, File to) throws IOException {
        File parent = to.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        byte[] buffer = new byte[64 * 1024];
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
    }

    @Override
    public String toString() {
        return "gs://" + bucket + "/" + path;
    }
}
