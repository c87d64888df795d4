/*
 * Stand-in for the account service SDK's logger (com.longse.lsapc.lsacore), which can't be had
 * here: builds a message, then print() writes it to android.util.Log.
 */
package com.longse.lsapc.lsacore.sapi.log;

import android.content.Intent;
import android.util.Log;

public class KLog {
    private static final String TAG = "KLog";
    private int priority = Log.DEBUG;
    private String message = "";

    public static KLog getInstance() {
        return new KLog();
    }

    public KLog d(String format, Object... args) {
        return message(Log.DEBUG, format, args);
    }

    public KLog e(String format, Object... args) {
        return message(Log.ERROR, format, args);
    }

    public KLog pIntent(Intent intent) {
        message += " " + intent + (intent != null ? " " + intent.getExtras() : "");
        return this;
    }

    public void print() {
        Log.println(priority, TAG, message);
    }

    private KLog message(int priority, String format, Object... args) {
        this.priority = priority;
        message = String.format(format, args);
        return this;
    }
}
