/*
 * Collects a new account's credentials in one of two forms, email or phone, and sends them through
 * BitdogInterface. The email and phone tabs switch which form is visible and set status, and
 * submit reads status to choose which fields to check and pass to register. The code requests
 * (sendEmail, sendSMS) and register each call exec with a hand-built JSON string, and show a
 * progress dialog only when exec returns 0. Results come back to the @Subscribe method
 * registerEvent, which dispatches on the command number to start a countdown, finish the activity
 * or call handleError.
 */
package com.fenlenia.lsplat.bitdog.ui.activity;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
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
import com.longse.lsapc.lsacore.sapi.sharedPreferences.StringCache;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Each counter's parity picks the next state in showOrHidePwd: odd shows the password, even
     * hides it. Starting at 1 makes the first tap reveal, and the counter is bumped only after
     * the call, so taps alternate 1, 2, 3...
     */
    private int pswClickCount = 1;
    private int pswAgainClickCount = 1;
    private int phonePswClickCount = 1;
    private int phonePswAgainClickCount = 1;
    /**
     * submit treats 1 as the email form and any other value as the phone form; only chooseType
     * changes it.
     */
    private int status = 1;

    private TitleView mRegisterTitle;//标题栏
    private EditText mAccount;//用户名
    private EditText mInputPsw;//输入密码
    private ImageView mPswShowImg;//切换是否显示密码
    private EditText mInputPswAgain;//再次输入密码
    private ImageView mPswShowImgAgain;//切换是否显示密码
    private EditText mInputCode;//验证码
    private TextView mCaptcha;//获取验证码
    private TextView mRegister;//注册
    private LinearLayout linearLayout;
    private TextView mEmail;
    private TextView mPhone;
    private TextView mSMSCaptcha;
    private LinearLayout mEmailType;
    private LinearLayout mPhoneType;
    private EditText mPhoneAccount;
    private EditText mPhoneInputPsw;
    private ImageView mPhonePswShowImg;
    private EditText mPhoneInputPswAgain;
    private ImageView mPhonePswShowImgAgain;
    private EditText mPhoneInputCode;
    /**
     * Set by getCaptcha when a code is requested and read by the 4009 success handler for its
     * toast, so the toast shows the address as it was at request time, even if the field was
     * edited since.
     */
    private String email;
    /**
     * Set by getSMSCaptcha and read by the 40091 success handler, in the same way email is for the
     * email form.
     */
    private String phone;

    /**
     * 验证码60秒显示
     */
    private CountDownTimer timer = new CountDownTimer(60000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            mCaptcha.setFocusable(false);
            mCaptcha.setEnabled(false);
            // Integer division truncates, so 59 400 ms left shows 59.
            int second = (int) (millisUntilFinished / 1000);
            mCaptcha.setText(second + "");
        }

        @Override
        public void onFinish() {
            mCaptcha.setFocusable(true);
            mCaptcha.setEnabled(true);
            mCaptcha.setText(getString(R.string.re_send));
        }
    };

    /**
     * 验证码60秒显示
     */
    private CountDownTimer timer2 = new CountDownTimer(60000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            mSMSCaptcha.setFocusable(false);
            mSMSCaptcha.setEnabled(false);
            int second = (int) (millisUntilFinished / 1000);
            mSMSCaptcha.setText(second + "");
        }

        @Override
        public void onFinish() {
            mSMSCaptcha.setFocusable(true);
            mSMSCaptcha.setEnabled(true);
            mSMSCaptcha.setText(getString(R.string.re_send));
        }
    };
    /**
     * Created once by initPasswordCheckPop and dismissed in onDestroy if it is still showing.
     */
    private PasswordCheckPop mPasswordCheckPop;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        // initView must run first: initPasswordCheckPop passes mInputPsw and mPhoneInputPsw to the
        // popup, and these are null until initView binds them.
        initView();
        initPasswordCheckPop();
    }

    /**
     * Binds every view, puts all four password fields into the masked state and routes the
     * clickable views to onClick.
     */
    private void initView() {
        mRegisterTitle = findViewById(R.id.register_title);
        mAccount = findViewById(R.id.account);
        mInputPsw = findViewById(R.id.input_psw);
        mPswShowImg = findViewById(R.id.psw_show_img);
        mInputPswAgain = findViewById(R.id.input_psw_again);
        mPswShowImgAgain = findViewById(R.id.psw_show_img_again);
        mInputCode = findViewById(R.id.input_code);
        mCaptcha = findViewById(R.id.captcha);
        mRegister = findViewById(R.id.register);
        linearLayout = findViewById(R.id.register_linear);

        mPhoneAccount = findViewById(R.id.account_phone);
        mPhoneInputPsw = findViewById(R.id.input_psw_phone);
        mPhoneInputPswAgain = findViewById(R.id.input_psw_again_phone);
        mPhonePswShowImg = findViewById(R.id.psw_show_img_phone);
        mPhonePswShowImgAgain = findViewById(R.id.psw_show_img_again_phone);
        mPhoneInputCode = findViewById(R.id.input_code_phone);
        mEmail = findViewById(R.id.email);
        mPhone = findViewById(R.id.phone);
        mSMSCaptcha = findViewById(R.id.sms_captcha);
        mEmailType = findViewById(R.id.email_type);
        mPhoneType = findViewById(R.id.phone_type);

        // Every eye icon starts in the hidden state, which matches the odd starting value of the
        // click counters.
        mPswShowImg.setImageResource(R.drawable.icon_psw_hide_3x);
        mPswShowImgAgain.setImageResource(R.drawable.icon_psw_hide_3x);
        mPhonePswShowImg.setImageResource(R.drawable.icon_psw_hide_3x);
        mPhonePswShowImgAgain.setImageResource(R.drawable.icon_psw_hide_3x);

        mInputPsw.setTypeface(Typeface.DEFAULT);
        mInputPsw.setTransformationMethod(PasswordTransformationMethod.getInstance());
        mInputPswAgain.setTypeface(Typeface.DEFAULT);
        mInputPswAgain.setTransformationMethod(PasswordTransformationMethod.getInstance());

        mCaptcha.setText(getString(R.string.send_email_code));
        mSMSCaptcha.setText(getString(R.string.send_sms_code));

        mRegisterTitle.setTitle(getString(R.string.email_register));
        // The back button only closes the screen; nothing typed is saved.
        mRegisterTitle.setLeftButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // All of these are handled by onClick's switch on view id.
        mPswShowImg.setOnClickListener(this);
        mPswShowImgAgain.setOnClickListener(this);
        mCaptcha.setOnClickListener(this);
        mSMSCaptcha.setOnClickListener(this);
        mRegister.setOnClickListener(this);
        mEmail.setOnClickListener(this);
        mPhone.setOnClickListener(this);
        mPhonePswShowImg.setOnClickListener(this);
        mPhonePswShowImgAgain.setOnClickListener(this);

        mPhoneInputPsw.setTypeface(Typeface.DEFAULT);
        mPhoneInputPsw.setTransformationMethod(PasswordTransformationMethod.getInstance());
        mPhoneInputPswAgain.setTypeface(Typeface.DEFAULT);
        mPhoneInputPswAgain.setTransformationMethod(PasswordTransformationMethod.getInstance());

        Map<Integer, ClickableSpan> map = new HashMap<>();
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                WebActivity.start(RegisterActivity.this, 2);
            }
        };
        map.put(1, clickableSpan);
        ClickableSpan clickableSpan2 = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                WebActivity.start(RegisterActivity.this, 1);
            }
        };
        map.put(2, clickableSpan2);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Reads the trimmed email field into email before sending, so the success toast can use it
     * later. Input that is only whitespace trims to empty and gets the same toast as an empty
     * field, with no request sent.
     */
    private void getCaptcha() {
        email = mAccount.getText().toString().trim();
        if (!TextUtils.isEmpty(email)) {
            //向邮箱发送验证码
            sendEmail(email);
        } else {
            ToastUtils.ToastMessage(this, getString(R.string.account_null));
        }
    }

    /**
     * Same flow as getCaptcha, for the phone field and the SMS command.
     */
    private void getSMSCaptcha() {
        phone = mPhoneAccount.getText().toString().trim();
        if (!TextUtils.isEmpty(phone)) {
            //向手机发送验证码
            sendSMS(phone);
        } else {
            ToastUtils.ToastMessage(this, "手机号码不能为空");
        }
    }

    /**
     * Builds the popup on the first call; a later call reuses it and dismisses it first if it is
     * showing. Only the first password field of each form is passed to setListener; the
     * confirmation fields are not.
     */
    private void initPasswordCheckPop() {
        if (mPasswordCheckPop == null) {
            mPasswordCheckPop = (PasswordCheckPop) new PasswordCheckPop(this).createPopup();
        } else {
            if (mPasswordCheckPop.isShowing()) mPasswordCheckPop.dismiss();
        }
        mPasswordCheckPop.setType(936);
        mPasswordCheckPop.setListener(mInputPsw);
        mPasswordCheckPop.setListener(mPhoneInputPsw);
    }

    @Override
    public void onClick(View v) {
        // Views not listed here fall through and nothing happens.
        switch (v.getId()) {
            case R.id.psw_show_img://显示或隐藏密码输入框中的密码
                showOrHidePwd(mPswShowImg, mInputPsw, pswClickCount);
                pswClickCount++;
                break;
            case R.id.psw_show_img_again://显示或隐藏密码输入框中的密码(重复确定密码)
                showOrHidePwd(mPswShowImgAgain, mInputPswAgain, pswAgainClickCount);
                pswAgainClickCount++;
                break;
            case R.id.captcha://发送邮箱验证码
                getCaptcha();
                break;
            case R.id.register://点击 注册
                submit();
                break;
            case R.id.email:
                chooseType(1);
                break;
            case R.id.phone:
                chooseType(2);
                break;
            case R.id.sms_captcha:
                getSMSCaptcha();
                break;
            case R.id.psw_show_img_phone:
                showOrHidePwd(mPhonePswShowImg, mPhoneInputPsw, phonePswClickCount);
                phonePswClickCount++;
                break;
            case R.id.psw_show_img_again_phone:
                showOrHidePwd(mPhonePswShowImgAgain, mPhoneInputPswAgain, phonePswAgainClickCount);
                phonePswAgainClickCount++;
                break;
        }
    }


    /**
     * 选择邮箱注册或手机注册
     *
     * @param type 1 邮箱, 2 手机
     */
    private void chooseType(int type) {
        // Switching tabs does not clear either form. submit reads only the selected form's fields,
        // so text typed in the hidden form stays and is ignored. Values other than 1 or 2 change
        // nothing.
        switch (type) {
            case 1:
                status = 1;
                mEmailType.setVisibility(View.VISIBLE);
                mPhoneType.setVisibility(View.GONE);
                mEmail.setBackgroundColor(getResources().getColor(R.color.title_red));
                mEmail.setTextColor(getResources().getColor(R.color.white));
                mPhone.setTextColor(getResources().getColor(R.color.contents_text));
                mPhone.setBackgroundColor(Color.TRANSPARENT);
                break;
            case 2:
                status = 2;
                mEmailType.setVisibility(View.GONE);
                mPhoneType.setVisibility(View.VISIBLE);
                mPhone.setBackgroundColor(getResources().getColor(R.color.title_red));
                mPhone.setTextColor(getResources().getColor(R.color.white));
                mEmail.setTextColor(getResources().getColor(R.color.contents_text));
                mEmail.setBackgroundColor(Color.TRANSPARENT);
                break;
        }
    }

    /**
     * 显示与隐藏密码
     */
    private void showOrHidePwd(ImageView img, EditText psw, int clickCount) {
        // With odd/even parity, tap 1 reveals and tap 2 masks; the counters only grow from 1, so
        // they stay positive.
        if (clickCount % 2 == 1) {
            img.setImageResource(R.drawable.icon_psw_show_3x);
            psw.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            // Changing the transformation method can move the cursor, so both branches put it back
            // after the last character.
            psw.setSelection(psw.getText().length());
        } else {
            img.setImageResource(R.drawable.icon_psw_hide_3x);
            psw.setTransformationMethod(PasswordTransformationMethod.getInstance());
            psw.setSelection(psw.getText().length());
        }
    }

    /**
     * Reads both forms each time but checks only the branch chosen by status. Checks run in a
     * fixed order and stop at the first failure with a toast: account, StringUtils.checkPsw, both
     * passwords present, passwords equal, length at least 6, code present. Passwords are trimmed,
     * so leading or trailing spaces are neither compared nor sent.
     */
    private void submit() {
        String account = mAccount.getText().toString().trim();
        String psw = mInputPsw.getText().toString().trim();
        String pswAgain = mInputPswAgain.getText().toString().trim();
        String captcha = mInputCode.getText().toString().trim();

        String phone_account = mPhoneAccount.getText().toString().trim();
        String phone_psw = mPhoneInputPsw.getText().toString().trim();
        String phone_pswAgain = mPhoneInputPswAgain.getText().toString().trim();
        String phone_captcha = mPhoneInputCode.getText().toString().trim();
        if (status == 1) {
            if (TextUtils.isEmpty(account)) {
                ToastUtils.ToastMessage(this, getString(R.string.account_null));
                return;
            }

            if (!StringUtils.checkPsw(psw)) {
                ToastUtils.ToastMessage(this, getString(R.string.psw_check));
                return;
            }


            if (TextUtils.isEmpty(psw) || TextUtils.isEmpty(pswAgain)) {
                ToastUtils.ToastMessage(this, getString(R.string.psw_null));
                return;
            } else {
                if (!psw.equals(pswAgain)) {
                    ToastUtils.ToastMessage(this, getString(R.string.two_psw_same));
                    return;
                }

                // Only this failure clears the password fields; every other failure leaves the
                // input as it was. The two strings have just been found equal, so both lengths
                // agree: a 5-character password that gets this far is cleared here.
                if (psw.length() < 6 || pswAgain.length() < 6) {
                    ToastUtils.ToastMessage(this, getString(R.string.psw_short));
                    mInputPsw.getText().clear();
                    mInputPswAgain.getText().clear();
                    return;
                }
            }


            if (TextUtils.isEmpty(captcha)) {
                ToastUtils.ToastMessage(this, getString(R.string.yzm_null));
                return;
            }
            register(account, psw, captcha);
        } else {
            if (TextUtils.isEmpty(phone_account)) {
                ToastUtils.ToastMessage(this, getString(R.string.account_null_phone));
                return;
            }

            // Counts characters of the trimmed text only, with no digit check, so any 10
            // characters pass this step; 9 characters are rejected.
            if (phone_account.length() < 10) {
                ToastUtils.ToastMessage(this, getString(R.string.account_ten_phone));
                return;
            }

            if (!StringUtils.checkPsw(phone_psw)) {
                ToastUtils.ToastMessage(this, getString(R.string.psw_check));
                return;
            }


            if (TextUtils.isEmpty(phone_psw) || TextUtils.isEmpty(phone_pswAgain)) {
                ToastUtils.ToastMessage(this, getString(R.string.psw_null));
                return;
            } else {
                if (!phone_psw.equals(phone_pswAgain)) {
                    ToastUtils.ToastMessage(this, getString(R.string.two_psw_same));
                    return;
                }

                if (phone_psw.length() < 6 || phone_pswAgain.length() < 6) {
                    ToastUtils.ToastMessage(this, getString(R.string.psw_short));
                    mPhoneInputPsw.getText().clear();
                    mPhoneInputPswAgain.getText().clear();
                    return;
                }
            }


            if (TextUtils.isEmpty(phone_captcha)) {
                ToastUtils.ToastMessage(this, getString(R.string.yzm_null));
                return;
            }
            register(phone_account, phone_psw, phone_captcha);
        }
    }

    /**
     * 转义 JSON 字符串中的反斜杠和双引号
     */
    private static String jsonEscape(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }


    /**
     * 发送注册邮箱验证码
     */
    private void sendEmail(String user_name) {
        // The dialog is shown only when exec returns 0. registerEvent handles the Result for
        // command 4009 and dismisses the dialog there.
        Result result = BitdogInterface.getInstance().exec(4009,
                String.format("{\"user_name\":\"%s\"}", jsonEscape(user_name)), 1);
        if (result.getExecResult() == 0) {
            showProgressDialog();
        }
    }

    /**
     * 发送注册短信验证码
     */
    private void sendSMS(String user_name) {
        // Same pattern as sendEmail but with command 40091, whose Result registerEvent handles in
        // its SMS branch. The exec result is also logged.
        Result result = BitdogInterface.getInstance().exec(40091,
                String.format("{\"user_name\":\"%s\"}", jsonEscape(user_name)), 1);
        KLog.getInstance().e("40000000", result).print();
        if (result.getExecResult() == 0) {
            showProgressDialog();
        }

    }

    /**
     * 注册
     */
    private void register(String account, String psw, String captcha) {
        // Both forms send their account under the same username key, so the email and phone forms
        // differ here only in which fields submit passes in.
        Result result = BitdogInterface.getInstance().exec(2021,
                String.format("{\"username\":\"%s\",\"password\":\"%s\",\"code\":\"%s\"}",
                        jsonEscape(account), jsonEscape(psw), jsonEscape(captcha)), 1);
        if (result.getExecResult() == 0) {
            showProgressDialog();
        }
    }

    @Subscribe
    public void registerEvent(Result result) {
        // A null event only closes the progress dialog.
        if (result == null)
            dismissProgressDialog();
        else {
            KLog.getInstance().e("registerEvent----result------", result).print();
            // Commands other than 2021, 4009 and 40091 are ignored. Success work for each command
            // is wrapped in a Runnable and handed to BitdogInterface.post instead of running
            // inline.
            if (result.getCmd() == 2021) {//注册返回
                if (result.getExecResult() == 0) {//执行结果
                    BitdogInterface.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            // Registration success stores these two cache flags before the toast,
                            // then closes the screen.
                            StringCache.getInstance().addCache("key_agree_start_app", "agree_start_sure");
                            StringCache.getInstance().addCache("key_other_agree_start_app1", "agree_start_sure");
                            //注册成功
                            dismissProgressDialog();
                            ToastUtils.ToastMessage(RegisterActivity.this, getString(R.string.register_success));
                            finish();
                        }
                    }, 3);
                } else {//失败
                    // Unlike the two code branches, this failure path does not dismiss the dialog
                    // itself before handleError.
                    handleError(result.getExecResult(), result.getCmd(),
                            result.getObj());
                }
            } else if (result.getCmd() == 4009) {
                KLog.getInstance().e("registerEvent----SEND_REGISTER_EMAIL_CMD------ %s", result).print();
                if (result.getExecResult() == 0) {//执行结果
                    BitdogInterface.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            //发送邮件成功
                            dismissProgressDialog();
                            // The countdown starts only once the send is confirmed, so the button
                            // stays usable while the request is pending and after a failed send.
                            // Any code typed earlier is cleared because a new code was sent.
                            timer.start();
                            if (mInputCode.getText() != null)
                                mInputCode.getText().clear();
                            // Uses the email captured by getCaptcha, formatted into the same
                            // send_phone text the SMS branch uses.
                            String message = String.format(getString(R.string.send_phone),
                                    email);
                            ToastUtils.ToastMessage(RegisterActivity.this, message);
                        }
                    }, 3);
                } else {//失败
                    dismissProgressDialog();
                    handleError(result.getExecResult(), result.getCmd(),
                            result.getObj());
                }
            } else if (result.getCmd() == 40091) {
                KLog.getInstance().e("registerEvent----SEND_REGISTER_SMS_CMD------ %s", result).print();
                if (result.getExecResult() == 0) {//执行结果
                    BitdogInterface.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            //发送短信
                            dismissProgressDialog();
                            // Mirrors the email branch: starts the SMS countdown, clears the
                            // earlier SMS code and formats the phone value captured by
                            // getSMSCaptcha.
                            timer2.start();
                            if (mPhoneInputCode.getText() != null)
                                mPhoneInputCode.getText().clear();
                            String message = String.format(getString(R.string.send_phone),
                                    phone);
                            ToastUtils.ToastMessage(RegisterActivity.this, message);
                        }
                    }, 3);
                } else {//失败
                    dismissProgressDialog();
                    handleError(result.getExecResult(), result.getCmd(),
                            result.getObj());
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops further onTick and onFinish calls, which would otherwise keep changing
        // the code buttons after the activity is gone.
        timer.cancel();
        timer2.cancel();
        if (mPasswordCheckPop != null && mPasswordCheckPop.isShowing())
            mPasswordCheckPop.dismiss();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Runs only for touches that no view consumed. If a view has focus, focus moves to the
        // outer layout, which is made focusable here, and the keyboard is hidden. getCurrentFocus
        // is read again after requestFocus and now returns that layout, whose window token belongs
        // to the same window. The result of hiding is returned, so super is skipped in that case.
        if (getCurrentFocus() != null) {
            InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            linearLayout.setFocusable(true);
            linearLayout.setFocusableInTouchMode(true);
            linearLayout.requestFocus();
            return manager.hideSoftInputFromWindow(getCurrentFocus()
                    .getWindowToken(), 0);
        }
        return super.onTouchEvent(event);
    }
}
