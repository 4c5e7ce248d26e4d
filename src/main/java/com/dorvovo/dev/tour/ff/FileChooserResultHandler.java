package com.dorvovo.dev.tour.ff;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;

import java.util.Objects;

import n2.o_2;

public final class FileChooserResultHandler implements n2.d_2, androidx.activity.result.c_2 {
    public final MainActivity activity;

    public FileChooserResultHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a(Object result) {
        androidx.activity.result.b_2 activityResult = (androidx.activity.result.b_2) result;
        ValueCallback valueCallback = activity.uploadCallback;
        // The callback is cleared before use so that each chooser request is answered at most
        // once.
        activity.uploadCallback = null;
        if (valueCallback == null) return;

        Uri data = null;
        // A cancelled result, or one without data, sends null, which tells WebView that no file
        // was chosen.
        if (activityResult.a == Activity.RESULT_OK) {
            Intent intent = activityResult.b;
            data = intent == null ? null : intent.getData();
        }

        Uri[] uris = data == null ? null : new Uri[]{data};
        valueCallback.onReceiveValue(uris);
    }

    @Override
    public void b(o_2 task) {
        // currentUrl changes only when task.h() is true.
        if (task.h()) {
            activity.currentUrl = (String) task.f();
            Objects.toString(task.f());
        }
    }
}
