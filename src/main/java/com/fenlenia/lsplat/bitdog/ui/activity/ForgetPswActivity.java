/*
 * Starts password recovery: the user picks email or phone, enters it, and the screen requests a
 * verification code for it. The status field, set by chooseType, decides which field submit
 * validates and whether command 2022 (email) or 20220 (phone) is sent. submit saves the entered
 * text in email and phone. When a successful Result for the sent command arrives, the matching
 * subscriber passes that saved text to FindPswLastActivity and closes this screen.
 */
package com.fenlenia.lsplat.bitdog.ui.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenlenia.lsplat.bitdog.R;
import com.fenlenia.lsplat.bitdog.base.Action;
import com.fenlenia.lsplat.bitdog.base.BaseActivity;
import com.fenlenia.lsplat.bitdog.ui.view.TitleView;
import com.longse.lsapc.lsacore.BitdogInterface;
import com.longse.lsapc.lsacore.mode.Result;
import com.longse.lsapc.lsacore.sapi.log.KLog;

import org.greenrobot.eventbus.Subscribe;

/**
 * 忘记密码页面
 */

public class ForgetPswActivity extends BaseActivity implements View.OnClickListener {
    private TitleView mTitle;
    private EditText mEmail;
    private EditText mPhone;
    private TextView mNext;
    private LinearLayout linearLayout;
    private TextView mTEmail;
    private TextView mTPhone;
    private LinearLayout mEmailType;
    private LinearLayout mPhoneType;
    private String email;
    private String phone;
    /**
     * Stays 1 until the phone tab is tapped, so submit uses the email branch by default.
     */
    private int status = 1;//1代表邮箱方式寻找 2代表手机方式寻找

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_psw);
        initView();
    }

    private void initView() {
        mTitle = findViewById(R.id.forget_psw_title);
        mEmail = findViewById(R.id.account_email);
        mPhone = findViewById(R.id.account_phone);
        mNext = findViewById(R.id.next);
        linearLayout = findViewById(R.id.forget_psw_linear);
        mTEmail = findViewById(R.id.email);
        mTPhone = findViewById(R.id.phone);
        mEmailType = findViewById(R.id.email_type);
        mPhoneType = findViewById(R.id.phone_type);


        mTitle.setLeftButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mTitle.setTitle(getString(R.string.find_psw));
        mNext.setOnClickListener(this);
        mTEmail.setOnClickListener(this);
        mTPhone.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.next:
                submit();
                break;
            case R.id.email:
                chooseType(1);
                break;
            case R.id.phone:
                chooseType(2);
                break;
        }
    }

    //选择 邮箱方式找回 或者 手机方式找回
    private void chooseType(int method) {
        // Only 1 and 2 change anything. A transparent background clears the highlight on the tab
        // not chosen.
        switch (method) {
            case 1:
                status = 1;
                mEmailType.setVisibility(View.VISIBLE);
                mPhoneType.setVisibility(View.GONE);
                mTEmail.setBackgroundColor(getResources().getColor(R.color.title_red));
                mTEmail.setTextColor(getResources().getColor(R.color.white));
                mTPhone.setTextColor(getResources().getColor(R.color.contents_text));
                mTPhone.setBackgroundColor(Color.TRANSPARENT);
                break;
            case 2:
                status = 2;
                mEmailType.setVisibility(View.GONE);
                mPhoneType.setVisibility(View.VISIBLE);
                mTPhone.setBackgroundColor(getResources().getColor(R.color.title_red));
                mTPhone.setTextColor(getResources().getColor(R.color.white));
                mTEmail.setTextColor(getResources().getColor(R.color.contents_text));
                mTEmail.setBackgroundColor(Color.TRANSPARENT);
                break;
        }
    }

    /**
     * Both fields are read and saved on every submit, though only one is checked, because the
     * result handlers later forward the saved value to the next screen. When exec returns 0, the
     * progress dialog is shown, and the handlers dismiss it.
     */
    private void submit() {
        email = mEmail.getText().toString().trim();
        phone = mPhone.getText().toString().trim();
        if (status == 1) {
            //判断格式是否合理
            if (TextUtils.isEmpty(email)) {
                Toast.makeText(this, getString(R.string.mail_null), Toast.LENGTH_SHORT).show();
                return;
            }
            // Patterns.EMAIL_ADDRESS rejects text that is not empty but is not an address, such as
            // "name@".
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                Toast.makeText(this, getString(R.string.mail_error), Toast.LENGTH_SHORT).show();
                return;
            }

            if (BitdogInterface.getInstance().exec(2022, String.format("{\"username\":\"%s\"}", email), 1).getExecResult() == 0) {
                showProgressDialog();
            }
        } else {
            if (TextUtils.isEmpty(phone)) {
                Toast.makeText(this, getString(R.string.phone_null), Toast.LENGTH_SHORT).show();
                return;
            }
            // Only the character count is checked. "123456789" (9 chars) is rejected, while any 10
            // or more characters pass.
            //判断格式是否合理
            if (phone.length() < 10) {
                Toast.makeText(this, getString(R.string.phone_error), Toast.LENGTH_SHORT).show();
                return;
            }

            if (BitdogInterface.getInstance().exec(20220, String.format("{\"username\":\"%s\"}", phone), 1).getExecResult() == 0) {
                showProgressDialog();
            }
        }
    }

    /**
     * The dialog is dismissed before the null check, so it also closes for a null result. Only a
     * result of 0 for command 2022 moves on, passing the saved email.
     */
    @Subscribe
    public void onSendEmailResult(Result result) {
        dismissProgressDialog();
        if (result == null) {
            return;
        }
        if (result.getExecResult() == 0 && result.getCmd() == 2022) {
            KLog.getInstance().e("ydw7",result.getCmd()).print();
            Action.startFindPswLastActivity(ForgetPswActivity.this, email);
            finish();
        } else {
            handleError(result.getExecResult(), result.getCmd(), result.getObj());


        }

    }

    /**
     * Same flow as onSendEmailResult but for command 20220, and the saved phone number is what
     * gets forwarded to FindPswLastActivity.
     */
    @Subscribe
    public void onSendSMSResult(Result result) {
        dismissProgressDialog();
        if (result == null) {
            return;
        }
        if (result.getExecResult() == 0 && result.getCmd() == 20220) {
            KLog.getInstance().e("ydw8",result.getCmd()).print();
            Action.startFindPswLastActivity(ForgetPswActivity.this, phone);
            finish();
        } else {
            handleError(result.getExecResult(), result.getCmd(), result.getObj());

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * When a view has focus, a touch that no view consumes moves focus to the outer layout and
     * hides the soft keyboard.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (ForgetPswActivity.this.getCurrentFocus() != null) {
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
