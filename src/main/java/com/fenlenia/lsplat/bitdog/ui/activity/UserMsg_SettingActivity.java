/*
 * initView reads the field type and its current value, labels the field and fills the editor.
 * submit trims the input and rejects empty text. If nothing changed it closes without a call;
 * otherwise it sends a one-key JSON body with the field's command number and shows a progress
 * dialog. onSaveResult dismisses the dialog. On success it writes detail through the matching
 * UserInfo setter in a posted task that also finishes the screen; on failure it toasts and passes
 * the error to handleError.
 */
package com.fenlenia.lsplat.bitdog.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fenlenia.lsplat.bitdog.R;
import com.fenlenia.lsplat.bitdog.base.BaseActivity;
import com.fenlenia.lsplat.bitdog.ui.view.TitleView;
import com.fenlenia.lsplat.bitdog.utils.ToastUtils;
import com.fenlenia.lsplat.work.mode.UserInfo;
import com.longse.lsapc.lsacore.BitdogInterface;
import com.longse.lsapc.lsacore.mode.Result;
import com.longse.lsapc.lsacore.sapi.log.KLog;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

/**
 * Edits one profile field chosen by the "type" extra and sends it as a command. The reply arrives
 * in onSaveResult; on success the value is written into the cached user info before the screen
 * closes.
 */
public class UserMsg_SettingActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Values of the "type" extra; each one is also an index into titlegroup, so the two must stay
     * in the same order.
     */
    public static final int User_nickName_setting = 0;
    public static final int User_relname_setting = 1;
    public static final int User_email_setting = 2;
    public static final int User_phone_setting = 3;
    private TitleView mInfoTitle;
    private EditText mNameEdit;
    private TextView mSaveBtn;
    private TextView mNameText;

    /**
     * Title strings indexed by TYPE, in the order of the constants 0 to 3.
     */
    private int[] titlegroup = new int[]{
            R.string.change_nick,
            R.string.change_real,
            R.string.change_email,
            R.string.change_phone
    };
    /**
     * Stays -1 when the intent has no "type" extra.
     */
    private int TYPE = -1;
    /**
     * Value shown when the screen opened; submit compares the edited text with it to skip
     * unchanged saves.
     */
    private String data;
    /**
     * Trimmed input from the latest submit; the success tasks in onSaveResult write this value,
     * and each new submit replaces it.
     */
    private String detail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_msg__setting);
        initView();
    }

    private void initView() {
        Intent intent = getIntent();
        TYPE = intent.getIntExtra("type", -1);
        data = intent.getStringExtra("user");
        mInfoTitle = findViewById(R.id.info_title);
        mNameEdit = findViewById(R.id.name_edit);
        mSaveBtn = findViewById(R.id.save_btn);
        mNameText = findViewById(R.id.name_text);
        switch (TYPE) {
            case User_nickName_setting:
                mNameText.setText(getString(R.string.nick_name));
                mNameEdit.setText(data);
                break;
            case User_relname_setting:
                mNameText.setText(getString(R.string.real_name));
                mNameEdit.setText(data);
                break;
            case User_email_setting:
                mNameText.setText(getString(R.string.Email));
                mNameEdit.setText(data);
                break;
            case User_phone_setting:
                mNameText.setText(getString(R.string.Phone));
                mNameEdit.setText(data);
                break;
        }
        // TYPE must be 0 to 3 here; any other value, including the -1 default, is outside
        // titlegroup.
        mInfoTitle.setTitle(getString(titlegroup[TYPE]));
        mInfoTitle.setLeftButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Moves the cursor after the filled-in text; the length check skips an empty field.
        if (mNameEdit.getText().length() != 0) {
            mNameEdit.setSelection(mNameEdit.getText().length());
        }
        mSaveBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.save_btn) {
            submit();
        }
    }

    private void submit() {
        // Trimmed before the checks, so input of only spaces counts as empty. data is not trimmed:
        // if it was "Ann " and the text is left as it is, detail "Ann" differs and is sent.
        detail = mNameEdit.getText().toString().trim();
        if (TextUtils.isEmpty(detail)) {
            ToastUtils.ToastMessage(UserMsg_SettingActivity.this, getString(R.string.content_null));
            return;
        } else {
            if (data.equals(detail)) {
                finish();
            } else {
                // JSONObject.quote escapes the user input so it cannot break the JSON payload
                Result result;
                // Each field uses its own command number, and onSaveResult matches the reply by
                // that number, so the two places must change together.
                switch (TYPE) {
                    case User_nickName_setting:
                        // For nickname Ann, JSONObject.quote yields "Ann" with the quotes
                        // included, so the body becomes {"nick_name":"Ann"}.
                        result = BitdogInterface.getInstance().exec(2024, String.format("{\"nick_name\":%s}", JSONObject.quote(detail)),1);
                        // When the exec result is non-zero, no dialog and no message appear and
                        // the screen stays open.
                        if (result.getExecResult() == 0) {
                            showProgressDialog();
                        }
                        break;
                    case User_relname_setting:
                        result = BitdogInterface.getInstance().exec(2025, String.format("{\"real_name\":%s}", JSONObject.quote(detail)),1);
                        if (result.getExecResult() == 0) {
                            showProgressDialog();
                        }
                        break;
                    case User_email_setting:
                        result = BitdogInterface.getInstance().exec(20252, String.format("{\"email_addr\":%s}", JSONObject.quote(detail)),1);
                        if (result.getExecResult() == 0) {
                            showProgressDialog();
                        }
                        break;
                    case User_phone_setting:
                        result = BitdogInterface.getInstance().exec(20251, String.format("{\"phone_number\":%s}", JSONObject.quote(detail)),1);
                        if (result.getExecResult() == 0) {
                            showProgressDialog();
                        }
                        break;
                }

            }
        }
    }


    @Subscribe
    public void onSaveResult(Result result) {
        if(result == null){
            dismissProgressDialog();
            return;
        }
        KLog.getInstance().d("onSaveResult-- ---result %s",result).print();
        if (result.getCmd() == 2024) {
            if(result.getExecResult() == 0){
                dismissProgressDialog();
                // The cache update and finish run inside the posted task, so the screen stays open
                // until that task runs.
                BitdogInterface.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        // Reads the shared entry again instead of holding a copy, then puts it
                        // back, so UserMessageActivity.onResume shows the new value.
                        UserInfo info = (UserInfo) BitdogInterface.getInstance().getData("userInfo");
                        info.setSubName(detail);
                        BitdogInterface.getInstance().putData("userInfo", info);
                        finish();
                    }
                },3);

            }else{
                // The screen stays open after a failure, so the user can edit and save again.
                ToastUtils.ToastMessage(this, getString(R.string.set_failed));
                handleError(result.getExecResult(),result.getCmd(),result.getObj());
            }
        } else if (result.getCmd() == 2025) {
            if(result.getExecResult() == 0){
                dismissProgressDialog();
                BitdogInterface.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        UserInfo info = (UserInfo) BitdogInterface.getInstance().getData("userInfo");
                        // Same flow as the nickname branch, but the value goes to the real name.
                        info.setRealName(detail);
                        BitdogInterface.getInstance().putData("userInfo", info);
                        finish();
                    }
                },3);
            }else{
                ToastUtils.ToastMessage(this, getString(R.string.set_failed));
                handleError(result.getExecResult(),result.getCmd(),result.getObj());
            }
        }else if (result.getCmd() == 20252) {
            if(result.getExecResult() == 0){
                dismissProgressDialog();
                BitdogInterface.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        UserInfo info = (UserInfo) BitdogInterface.getInstance().getData("userInfo");
                        // The setter is chosen by the reply's command number, here 20252, not by
                        // TYPE.
                        info.setEmail(detail);
                        BitdogInterface.getInstance().putData("userInfo", info);
                        finish();
                    }
                },3);
            }else{
                ToastUtils.ToastMessage(this, getString(R.string.set_failed));
                handleError(result.getExecResult(),result.getCmd(),result.getObj());
            }
        }else if (result.getCmd() == 20251) {
            if(result.getExecResult() == 0){
                dismissProgressDialog();
                BitdogInterface.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        UserInfo info = (UserInfo) BitdogInterface.getInstance().getData("userInfo");
                        // Command 20251 maps to the phone number, matching the number submit sends
                        // for User_phone_setting.
                        info.setPhoneNumber(detail);
                        BitdogInterface.getInstance().putData("userInfo", info);
                        finish();
                    }
                },3);
            }else{
                ToastUtils.ToastMessage(this, getString(R.string.set_failed));
                handleError(result.getExecResult(),result.getCmd(),result.getObj());
            }
        }
    }

}
