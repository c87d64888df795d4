package com.fenlenia.lsplat.bitdog.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.fenlenia.lsplat.bitdog.R;
import com.fenlenia.lsplat.bitdog.utils.ToastUtils;

import org.greenrobot.eventbus.EventBus;

/**
 * Parent of every screen: receives the service's Result replies through EventBus, holds the
 * screen's progress dialog, shows failures and asks for runtime permissions.
 */
public class BaseActivity extends Activity {
    private ProgressDialog mProgressDialog;
    private String mPermissionMessage;//权限被拒绝时的提示

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        dismissProgressDialog();
        super.onDestroy();
    }

    /**
     * 设置状态栏颜色, 0 为透明
     */
    public void setStatusColor(int color) {
        getWindow().setStatusBarColor(color);
    }

    public void showProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
        }
        mProgressDialog.show();
    }

    public void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Closes the progress dialog; a non-zero result is a failure, shown with the reason the reply
     * carries, else with its code.
     */
    public void handleError(int execResult, int cmd, Object obj) {
        dismissProgressDialog();
        if (execResult != 0) {
            ToastUtils.ToastMessage(this, obj != null ? obj.toString()
                    : getString(R.string.request_failed, execResult));
        }
    }

    /**
     * Runs doAction(requestCode) once every permission is granted; asks for the missing ones
     * first, and shows message when they are refused.
     */
    public void checkThePermisson(Activity activity, String[] permissions, int requestCode, String message) {
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                mPermissionMessage = message;
                activity.requestPermissions(permissions, requestCode);
                return;
            }
        }
        doAction(requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An interrupted request answers with no results: nothing was granted.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            doAction(requestCode);
        } else {
            ToastUtils.ToastMessage(this, mPermissionMessage);
        }
    }

    /**
     * 权限都已获得后执行的操作
     */
    public void doAction(int requestCode) {
    }
}
