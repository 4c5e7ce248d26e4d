package com.dorvovo.dev.tour.ff;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Serves two callbacks for MainActivity. It delivers the file picker's result to the pending
 * upload callback. It also stores the result of a completed String Task in currentUrl, which
 * TokenInterface returns to page JavaScript.
 */
public final class FileChooserResultHandler implements OnCompleteListener<String>, ActivityResultCallback<ActivityResult> {
    public final MainActivity activity;

    public FileChooserResultHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onActivityResult(ActivityResult activityResult) {
        ValueCallback valueCallback = activity.uploadCallback;
        // Clearing the field before answering means a callback is answered only once, and a result
        // that arrives with no pending callback is dropped.
        activity.uploadCallback = null;
        if (valueCallback == null) return;

        Uri data = null;
        // A cancelled result or one without data passes null; only intent.getData() is read, so at
        // most one Uri is returned.
        if (activityResult.getResultCode() == Activity.RESULT_OK) {
            Intent intent = activityResult.getData();
            data = intent == null ? null : intent.getData();
        }

        Uri[] uris = data == null ? null : new Uri[]{data};
        valueCallback.onReceiveValue(uris);
    }

    @Override
    public void onComplete(Task<String> task) {
        // currentUrl changes only when task.isSuccessful() is true.
        if (task.isSuccessful()) {
            activity.currentUrl = task.getResult();
        }
    }
}
