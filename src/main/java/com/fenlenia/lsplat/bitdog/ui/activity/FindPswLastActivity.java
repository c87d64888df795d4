/*
 * Runs the last step of password recovery: the user enters the code sent to the account passed in
 * the "email" extra, then types a new password twice and submits it. onCreate reads the extra,
 * wires the views and starts a 60-second timer that keeps the resend button disabled. Requests go
 * out through BitdogInterface.exec, which shows a progress dialog when it returns 0. The later
 * Result arrives in getCmdResult, which closes the screen after a 2023 success or restarts the
 * timer after a resend. The two eye icons each toggle masking through their own click counter.
 */
package com.fenlenia.lsplat.bitdog.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlenia.lsplat.bitdog.R;
import com.fenlenia.lsplat.bitdog.base.BaseActivity;
import com.fenlenia.lsplat.bitdog.ui.view.TitleView;
import com.fenlenia.lsplat.bitdog.utils.StringUtils;
import com.fenlenia.lsplat.bitdog.utils.ToastUtils;
import com.fenlenia.lsplat.bitdog.widget.pop.PasswordCheckPop;
import com.longse.lsapc.lsacore.BitdogInterface;
import com.longse.lsapc.lsacore.mode.Result;
import com.longse.lsapc.lsacore.sapi.log.KLog;

import org.greenrobot.eventbus.Subscribe;

public class FindPswLastActivity extends BaseActivity implements View.OnClickListener {

    private TitleView mTitle;
    private TextView mEmailText;
    private EditText mInputCode;
    private TextView mCaptcha;
    private EditText mInputPsw;
    private ImageView mPswShowImg;
    private EditText mInputPswAgain;
    private ImageView mPswShowImgAgain;
    private TextView mFinish;
    private PasswordCheckPop mPasswordCheckPop;
    /**
     * Filled from the "email" extra. ForgetPswActivity forwards the phone number here when
     * recovery is by phone, so sendCode picks the command by testing this string against an email
     * pattern.
     */
    private String email;
    /**
     * Odd values mean the next click reveals the text: 1 shows it, 2 masks it, 3 shows it again.
     */
    private int pswClickCount = 1;//对点击密码输入框右侧 显示密码 眼睛图标的次数进行计数，便于后期做出正确的逻辑判断
    private int pswAgainClickCount = 1;//作用同pswClickCount所示
    private LinearLayout linearLayout;

    //定义倒计时器
    private CountDownTimer timer = new CountDownTimer(60 * 1000, 1000) {
        // Ticks once per second for 60 seconds. Each tick keeps the resend button disabled and
        // shows the whole seconds left, so 45300 ms left shows "45s".
        @Override
        public void onTick(long millisUntilFinished) {
            mCaptcha.setFocusable(false);//使不可获取焦点
            mCaptcha.setEnabled(false);
            mCaptcha.setText(millisUntilFinished / 1000 + "s");
        }

        // When time runs out the button is enabled and relabelled for resending. getCmdResult
        // restarts this same timer after a successful resend.
        @Override
        public void onFinish() {
            mCaptcha.setFocusable(true);
            mCaptcha.setEnabled(true);
            mCaptcha.setText(getString(R.string.re_send));
        }
    };

    /**
     * The extra is read before initView, which formats it into the prompt text. The timer starts
     * at once because this screen is opened only after a code was already sent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_psw_last);
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("email")) {
            email = intent.getStringExtra("email");
        }
        initView();
        initPasswordCheckPop();
        timer.start();//倒计时开始

    }

    private void initView() {
        mTitle = findViewById(R.id.find_psw_title);
        mEmailText = findViewById(R.id.email_text);
        mInputCode = findViewById(R.id.input_code);
        mCaptcha = findViewById(R.id.captcha);
        mInputPsw = findViewById(R.id.input_psw);
        mPswShowImg = findViewById(R.id.psw_show_img);
        mInputPswAgain = findViewById(R.id.input_psw_again);
        mPswShowImgAgain = findViewById(R.id.psw_show_img_again);
        mFinish = findViewById(R.id.finish);
        linearLayout = findViewById(R.id.forget_psw_linear);

        mTitle.setTitle(getString(R.string.find_psw));
        mTitle.setLeftButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mEmailText.setText(String.format(getString(R.string.send_mail), email));
        // Both fields start masked with the hide icon, which matches the odd starting values of
        // the two click counters.
        mPswShowImg.setImageResource(R.drawable.icon_psw_hide_3x);
        mPswShowImgAgain.setImageResource(R.drawable.icon_psw_hide_3x);
        mInputPsw.setTypeface(Typeface.DEFAULT);
        mInputPswAgain.setTypeface(Typeface.DEFAULT);
        mInputPsw.setTransformationMethod(PasswordTransformationMethod.getInstance());
        mInputPswAgain.setTransformationMethod(PasswordTransformationMethod.getInstance());
        mCaptcha.setOnClickListener(this);
        mPswShowImg.setOnClickListener(this);
        mPswShowImgAgain.setOnClickListener(this);
        mFinish.setOnClickListener(this);
    }

    /**
     * Creates the popup once and reuses it, dismissing it first if it is showing. It is attached
     * only to the first password field.
     */
    private void initPasswordCheckPop() {
        if (mPasswordCheckPop == null) {
            mPasswordCheckPop = (PasswordCheckPop) new PasswordCheckPop(this).createPopup();
        } else if (mPasswordCheckPop.isShowing()) {
            mPasswordCheckPop.dismiss();
        }
        mPasswordCheckPop.setType(936);
        mPasswordCheckPop.setListener(mInputPsw);
    }

    /**
     * Each eye icon passes its current count and then increments it, so the parity alternates
     * between show and hide.
     */
    @Override //响应单击事件
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.psw_show_img:
                showOrHidePwd(mPswShowImg, mInputPsw, pswClickCount);
                pswClickCount++;
                break;
            case R.id.psw_show_img_again:
                showOrHidePwd(mPswShowImgAgain, mInputPswAgain, pswAgainClickCount);
                pswAgainClickCount++;
                break;
            case R.id.captcha:
                //向服务器发送邮箱信息
                sendCode(email);
                break;
            case R.id.finish:
                submit();
                break;
        }
    }

    private void sendCode(String email) {
        if (email.matches("[\\w\\.\\-]+@([\\w\\-]+\\.)+[\\w\\-]+")) {
            Log.d("ydw2发送邮箱", "email");
            if (BitdogInterface.getInstance().exec(2022, String.format("{\"username\":\"%s\"}", email), 1).getExecResult() == 0) {
                showProgressDialog();
            }
        } else {
            Log.d("ydw2发送手机", email);
            if (BitdogInterface.getInstance().exec(20220, String.format("{\"username\":\"%s\"}", email), 1).getExecResult() == 0) {
                showProgressDialog();
            }
        }

    }

    //判断是否显示密码 并做出正确的响应
    private void showOrHidePwd(ImageView iv, EditText et, int clickCount) {
        // Odd counts reveal the text and even counts mask it. In both cases the cursor is put back
        // at the end of the text.
        if (clickCount % 2 == 1) {
            iv.setImageResource(R.drawable.icon_psw_show_3x);
            et.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            et.setSelection(et.getText().length());
        } else {
            iv.setImageResource(R.drawable.icon_psw_hide_3x);
            et.setTransformationMethod(PasswordTransformationMethod.getInstance());
            et.setSelection(et.getText().length());
        }
    }

    /**
     * Checks run in order and stop at the first failure with a toast: the StringUtils.checkPsw
     * rule on the first field, both fields non-empty, both equal, at least 6 characters (this
     * check also clears both fields), then a non-empty code. Inputs are trimmed, so "  abc  "
     * counts as 3 characters.
     */
    private void submit() {
        String pwd1 = mInputPsw.getText().toString().trim();
        String pwd2 = mInputPswAgain.getText().toString().trim();
        String code = mInputCode.getText().toString().trim();
        if (!StringUtils.checkPsw(pwd1)) {
            ToastUtils.ToastMessage(this, getString(R.string.psw_check));
            return;
        }
        if (TextUtils.isEmpty(pwd1) || TextUtils.isEmpty(pwd2)) {
            ToastUtils.ToastMessage(this, getString(R.string.psw_null));
            return;
        }
        if (!pwd1.equals(pwd2)) {
            ToastUtils.ToastMessage(this, getString(R.string.two_psw_same));
            return;
        }

        if (pwd1.length() < 6 || pwd2.length() < 6) {
            ToastUtils.ToastMessage(this, getString(R.string.psw_short));
            mInputPsw.getText().clear();
            mInputPswAgain.getText().clear();
            return;
        }
        if (TextUtils.isEmpty(code)) {
            ToastUtils.ToastMessage(this, getString(R.string.yzm_null));
        } else {
            changePwdAction(code, email, pwd1);
        }
    }

    /**
     * Sends command 2023 with the account, new password and code in a JSON string built by
     * String.format. The reply is handled in getCmdResult.
     */
    private void changePwdAction(String yzm, String username, String password) {
        if (BitdogInterface.getInstance().exec(2023, String.format("{\"user_name\":\"%s\",\"password\":\"%s\",\"code\":\"%s\"}", username, password, yzm), 1).getExecResult() == 0) {
            showProgressDialog();
        }
    }

    /**
     * Receives every Result posted on the event bus but acts only on commands 2023, 2022 and
     * 20220. A null result only closes the progress dialog.
     */
    @Subscribe
    public void getCmdResult(Result result) {
        if (result == null) {
            dismissProgressDialog();
            return;
        }
        // A successful 2023 closes the screen. Any failure goes to handleError with the code,
        // command and payload.
        if (result.getCmd() == 2023) {
            if (result.getExecResult() == 0) {
                dismissProgressDialog();
                finish();
            } else {
                handleError(result.getExecResult(), result.getCmd(), result.getObj());
            }

        } else if (result.getCmd() == 2022) {
            // After a successful resend, a runnable posted through BitdogInterface.post restarts
            // the countdown and clears the old code.
            if (result.getExecResult() == 0) {
                dismissProgressDialog();
                KLog.getInstance().d("sendEmailAgain--------Success---").print();
                BitdogInterface.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        timer.start();
                        mInputCode.getText().clear();
                    }
                }, 3);
            } else {
                handleError(result.getExecResult(), result.getCmd(), result.getObj());
            }
        } else if (result.getCmd() == 20220) {
            if (result.getExecResult() == 0) {
                dismissProgressDialog();
                KLog.getInstance().d("sendSMSAgain--------Success---").print();
                BitdogInterface.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        timer.start();
                        mInputCode.getText().clear();
                    }
                }, 3);
            } else {
                handleError(result.getExecResult(), result.getCmd(), result.getObj());
            }

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops pending ticks from updating mCaptcha after the activity is gone.
        timer.cancel();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches that no view consumes reach this method. When a view has focus, focus moves to
        // the outer layout and the keyboard is hidden. The result of hideSoftInputFromWindow is
        // returned as the handled flag.
        if (FindPswLastActivity.this.getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            linearLayout.setFocusable(true);
            linearLayout.setFocusableInTouchMode(true);
            linearLayout.requestFocus();
            //隐藏软键盘
            return inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);

        }
        return super.onTouchEvent(event);
    }
}
