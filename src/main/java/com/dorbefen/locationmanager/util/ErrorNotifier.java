/*
 * A Runnable that shows a long toast with the title and the message on two lines. Run it on a
 * thread with a Looper, such as the main thread, because Toast requires one.
 */
package com.dorbefen.locationmanager.util;

import android.content.Context;
import android.widget.Toast;

/** Shows the user an error's title and message. */
public class ErrorNotifier implements Runnable {
    private final Context context;
    private final String title;
    private final String message;

    public ErrorNotifier(Context context, String title, String message) {
        this.context = context;
        this.title = title;
        this.message = message;
    }

    @Override
    public void run() {
        Toast.makeText(context, title + "\n" + message, Toast.LENGTH_LONG).show();
    }
}
