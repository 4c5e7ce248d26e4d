/*
 * Opens a system content picker when a page asks to upload a file. onShowFileChooser answers any
 * earlier pending upload with null, stores the new callback in mainActivity.uploadCallback and
 * turns the page's accept types into a comma-separated MIME list. It then launches a chooser
 * through mainActivity.activityLauncher. FileChooserResultHandler.onActivityResult later reads and
 * clears that field to deliver the pick. If no activity can take the intent, the callback is
 * cleared and answered with null at once.
 */
package com.dorvovo.dev.tour.ff;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Iterator;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class AppWebChromeClient extends WebChromeClient {
    final MainActivity mainActivity;

    public AppWebChromeClient(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
            WebChromeClient.FileChooserParams fileChooserParams) {
        // Fallback type, used when the page gives no accept types or only blank ones.
        String chooserMimeType = "image/*";

        Intrinsics.checkNotNullParameter(webView, "webView");
        Intrinsics.checkNotNullParameter(filePathCallback, "filePathCallback");
        Intrinsics.checkNotNullParameter(fileChooserParams, "fileChooserParams");

        // Only one upload callback is kept, so the previous one is answered with null before it is
        // replaced and is never left unanswered.
        ValueCallback previous = mainActivity.uploadCallback;
        if (previous != null) {
            previous.onReceiveValue(null);
        }
        mainActivity.uploadCallback = filePathCallback;

        String mimeType = null;
        String[] acceptTypes = fileChooserParams.getAcceptTypes();
        if (acceptTypes != null) {
            ArrayList types = new ArrayList();
            int count = acceptTypes.length;

            for (int index = 0; index < count; ++index) {
                String type = acceptTypes[index];
                Intrinsics.checkNotNull(type);
                // A file extension such as ".pdf" stands for its MIME type, an unknown one for any type.
                if (type.startsWith(".")) {
                    String extensionType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(type.substring(1));
                    type = extensionType == null ? "*/*" : extensionType;
                }
                // Blank entries are dropped before joining.
                if (!StringsKt.isBlank(type)) {
                    types.add(type);
                }
            }

            // Join the non-blank accept types with commas
            StringBuilder builder = new StringBuilder();
            Iterator iterator = types.iterator();

            int appended;
            for (appended = 0; iterator.hasNext(); ) {
                Object element = iterator.next();
                ++appended;
                if (appended > 1) {
                    builder.append(",");
                }

                if (element == null ? true : element instanceof CharSequence) {
                    builder.append(element);
                } else if (element instanceof Character) {
                    builder.append(((Character) element).charValue());
                } else {
                    builder.append(element.toString());
                }
            }

            // Example: accept types {".png", "", "text/plain"} give the list [image/png,
            // text/plain] when png is known, and the joined string "image/png,text/plain".
            String joined = builder.toString();
            String nonBlank;
            if (joined == null) {
                nonBlank = null;
            } else {
                nonBlank = StringsKt.isBlank(joined) ? null : joined;
            }

            mimeType = nonBlank == null ? chooserMimeType : nonBlank;
        } else {
            mimeType = chooserMimeType;
        }

        Intent intent = new Intent("android.intent.action.GET_CONTENT");
        // An intent holds one type, so several accept types go together in EXTRA_MIME_TYPES.
        intent.setType(mimeType.contains(",") ? "*/*" : mimeType);
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeType.split(","));
        // OPENABLE limits the picker to content that can be opened as a stream.
        intent.addCategory("android.intent.category.OPENABLE");

        try {
            // Returning true tells WebView that this client owns filePathCallback and will answer
            // it later.
            mainActivity.activityLauncher.launch(Intent.createChooser(intent,
                    "\u099b\u09ac\u09bf \u09ac\u09be\u099b\u09be\u0987 \u0995\u09b0\u09c1\u09a8"));
            return true;
        } catch (ActivityNotFoundException e) {
            // Clearing the field before answering stops the result handler from answering the same
            // callback a second time.
            mainActivity.uploadCallback = null;
            filePathCallback.onReceiveValue(null);
            return false;
        }
    }
}
