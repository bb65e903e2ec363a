/*
 * Joins the messages with spaces and writes them at debug level under the tag "Orm".
 */
package me.nortavel.ormprovider.log;

import android.text.TextUtils;
import android.util.Log;

public class Logger {

    public static void log(Object... messages) {
        Log.d("Orm", TextUtils.join(" ", messages));
    }
}
