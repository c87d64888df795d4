package com.fenlenia.lsplat.bitdog.base;

import android.app.Activity;
import android.content.Intent;

import com.fenlenia.lsplat.bitdog.ui.activity.FindPswLastActivity;
import com.fenlenia.lsplat.bitdog.ui.activity.ForgetPswActivity;
import com.fenlenia.lsplat.bitdog.ui.activity.UserMsg_SettingActivity;

/**
 * Starts the app's screens with the extras they read.
 */
public class Action {

    public static void startFindPswLastActivity(Activity activity, String email) {
        activity.startActivity(new Intent(activity, FindPswLastActivity.class).putExtra("email", email));
    }

    public static void startUserMsg_SettingActivity(Activity activity, int type, String user) {
        activity.startActivity(new Intent(activity, UserMsg_SettingActivity.class)
                .putExtra("type", type).putExtra("user", user));
    }

    /**
     * The password is changed by the recovery flow: a code, then the new password.
     */
    public static void startChangePswActivity(Activity activity) {
        activity.startActivity(new Intent(activity, ForgetPswActivity.class));
    }
}
