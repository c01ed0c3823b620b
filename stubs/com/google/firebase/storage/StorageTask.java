// Stand-in for Cloud Storage for Firebase (com.google.firebase.storage), which is not available
// to this build. Base of UploadTask and FileDownloadTask: a Task whose work runs in a message
// posted to the main thread, so a cancel() made before then fails it with ERROR_CANCELED.
// Every Task method is handed on to the Task of an inner TaskCompletionSource.
package com.google.firebase.storage;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

/**
 * Runs the whole job in one posted message on the main thread, so a long copy blocks that thread
 * until it ends. The SDK instead transfers in the background and can stop a transfer midway. Here
 * cancel() has an effect only if it comes before the posted message runs; the task then fails with
 * ERROR_CANCELED. There is no pause, resume or progress reporting as the SDK offers.
 */
public abstract class StorageTask<R> extends Task<R> {
    private final TaskCompletionSource<R> source = new TaskCompletionSource<>();
    private final Task<R> task = source.getTask();
    private volatile boolean canceled;

    StorageTask(final Callable<R> work) {
        runOnMain(() -> {
            if (canceled) {
                source.setException(StorageException.canceled());
                return;
            }
            try {
                source.setResult(work.call());
            } catch (Exception e) {
                source.setException(StorageException.from(e));
            }
        });
    }

    static void runOnMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** Runs work in a message on the main thread and completes the returned Task with its result. */
    static <T> Task<T> call(final Callable<T> work) {
        final TaskCompletionSource<T> result = new TaskCompletionSource<>();
        runOnMain(() -> {
            try {
                result.setResult(work.call());
            } catch (Exception e) {
                result.setException(StorageException.from(e));
            }
        });
        return result.getTask();
    }

    public boolean cancel() {
        if (task.isComplete()) {
            return false;
        }
        canceled = true;
        return true;
    }

    @Override public boolean isComplete() { return task.isComplete(); }
    @Override public boolean isSuccessful() { return task.isSuccessful(); }
    @Override public boolean isCanceled() { return canceled && task.isComplete(); }
    @Override public R getResult() { return task.getResult(); }
    @Override public <X extends Throwable> R getResult(Class<X> type) throws X { return task.getResult(type); }
    @Override public Exception getException() { return task.getException(); }

    @Override public StorageTask<R> addOnSuccessListener(OnSuccessListener<? super R> l) { task.addOnSuccessListener(l); return this; }
    @Override public StorageTask<R> addOnSuccessListener(Activity a, OnSuccessListener<? super R> l) { task.addOnSuccessListener(a, l); return this; }
    @Override public StorageTask<R> addOnSuccessListener(Executor e, OnSuccessListener<? super R> l) { task.addOnSuccessListener(e, l); return this; }
    @Override public StorageTask<R> addOnFailureListener(OnFailureListener l) { task.addOnFailureListener(l); return this; }
    @Override public StorageTask<R> addOnFailureListener(Activity a, OnFailureListener l) { task.addOnFailureListener(a, l); return this; }
    @Override public StorageTask<R> addOnFailureListener(Executor e, OnFailureListener l) { task.addOnFailureListener(e, l); return this; }
    @Override public StorageTask<R> addOnCompleteListener(OnCompleteListener<R> l) { task.addOnCompleteListener(l); return this; }
    @Override public StorageTask<R> addOnCompleteListener(Activity a, OnCompleteListener<R> l) { task.addOnCompleteListener(a, l); return this; }
    @Override public StorageTask<R> addOnCompleteListener(Executor e, OnCompleteListener<R> l) { task.addOnCompleteListener(e, l); return this; }
    @Override public StorageTask<R> addOnCanceledListener(OnCanceledListener l) { task.addOnCanceledListener(l); return this; }
    @Override public StorageTask<R> addOnCanceledListener(Activity a, OnCanceledListener l) { task.addOnCanceledListener(a, l); return this; }
    @Override public StorageTask<R> addOnCanceledListener(Executor e, OnCanceledListener l) { task.addOnCanceledListener(e, l); return this; }

    @Override public <C> Task<C> continueWith(Continuation<R, C> c) { return task.continueWith(c); }
    @Override public <C> Task<C> continueWith(Executor e, Continuation<R, C> c) { return task.continueWith(e, c); }
    @Override public <C> Task<C> continueWithTask(Continuation<R, Task<C>> c) { return task.continueWithTask(c); }
    @Override public <C> Task<C> continueWithTask(Executor e, Continuation<R, Task<C>> c) { return task.continueWithTask(e, c); }
    @Override public <C> Task<C> onSuccessTask(SuccessContinuation<R, C> c) { return task.onSuccessTask(c); }
    @Override public <C> Task<C> onSuccessTask(Executor e, SuccessContinuation<R, C> c) { return task.onSuccessTask(e, c); }
}
