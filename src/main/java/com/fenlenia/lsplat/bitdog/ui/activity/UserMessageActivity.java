/*
 * Shows the cached user profile and lets the user open an editor for each field or replace the
 * avatar. onResume reads the "userInfo" entry from BitdogInterface each time the screen returns,
 * and closes the screen if there is none. Replacing the avatar runs as a chain. The popup asks for
 * a storage or camera permission, then doAction opens the gallery or the camera. onActivityResult
 * hands the image to UCrop, and the crop output is decoded into photo, compressed and sent as
 * command 2029. The reply reaches getResult, which shows photo and saves the compressed path into
 * the cached user info.
 */
package com.fenlenia.lsplat.bitdog.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.fenlenia.lsplat.bitdog.R;
import com.fenlenia.lsplat.bitdog.base.Action;
import com.fenlenia.lsplat.bitdog.base.BaseActivity;
import com.fenlenia.lsplat.bitdog.ui.view.CircleImageView;
import com.fenlenia.lsplat.bitdog.ui.view.TitleView;
import com.fenlenia.lsplat.bitdog.utils.MediaUtils;
import com.fenlenia.lsplat.bitdog.utils.ToastUtils;
import com.fenlenia.lsplat.bitdog.widget.pop.PicChangePopup;
import com.fenlenia.lsplat.work.file.FileManager;
import com.fenlenia.lsplat.work.mode.UserInfo;
import com.longse.lsapc.lsacore.BitdogInterface;
import com.longse.lsapc.lsacore.mode.Result;
import com.longse.lsapc.lsacore.sapi.log.KLog;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.greenrobot.eventbus.Subscribe;

import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

public class UserMessageActivity extends BaseActivity implements View.OnClickListener {
    private TitleView mUseMsgTitle;
    private ImageView mBackgroundImg;
    private CircleImageView mHeadImg;
    private TextView mNameNick;
    private LinearLayout mNicknameRel;
    private TextView mNameReal;
    private LinearLayout mRealnameRel;
    private TextView mNameEmail;
    private LinearLayout mEmailRel;
    private TextView mNamePhone;
    private LinearLayout mPhoneRel;
    private RelativeLayout mChangepswRel;
    /**
     * Profile loaded from the shared "userInfo" entry in onResume; getResult changes its icon path
     * and puts it back.
     */
    private UserInfo info;
    private PicChangePopup picChangePopup;
    /**
     * Decoded crop output, held until the 2029 reply confirms the upload and getResult displays
     * it.
     */
    private Bitmap photo;
    /**
     * Icon directory passed to UCrop as the crop location and to Luban as the compression target.
     */
    private File tempDir = null;
    private File tempFile = null;
    /**
     * Path of the compressed avatar, set in configCompress and copied into info when the upload
     * succeeds.
     */
    private String imgpath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setStatusColor(Color.TRANSPARENT);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_message);
        initView();
        tempDir = new File(FileManager.getIconFileDir());
        // Creates the icon directory and any missing parents, so the camera, crop and compression
        // steps have a place to write.
        if (!tempDir.exists()) {
            tempDir.mkdirs();
        }
        // One file name per screen, kept when the screen is recreated. takePhoto writes here, and
        // getImgUri builds the Uri for this same file when the camera result returns.
        tempFile = new File(tempDir, savedInstanceState != null
                ? savedInstanceState.getString("tempFile") : MediaUtils.getPhotoFileName());

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the file name is stored; on restore onCreate joins it to the directory FileManager
        // returns again.
        outState.putString("tempFile", tempFile.getName());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Read on every resume rather than once, so values saved by UserMsg_SettingActivity or by
        // getResult show when this screen returns.
        info = (UserInfo) BitdogInterface.getInstance().getData("userInfo");
        if (info != null) {
            mNameNick.setText(info.getSubName());
            mNameReal.setText(info.getRealName());
            mNameEmail.setText(info.getEmail());
            mNamePhone.setText(info.getPhoneNumber());
            // The same icon fills both the round avatar and the background; only the avatar gets a
            // placeholder.
            Glide.with(this).load(info.getUserIconPath()).placeholder(R.drawable.no_icon).dontAnimate().into(mHeadImg);
            Glide.with(this).load(info.getUserIconPath()).dontAnimate().into(mBackgroundImg);
        } else {
            // Without cached user info there is nothing to show or update, so the screen closes.
            finish();
        }
    }

    private void initView() {
        mUseMsgTitle = findViewById(R.id.use_msg);
        mBackgroundImg = findViewById(R.id.background_img);
        mHeadImg = findViewById(R.id.head_img);
        mNameNick = findViewById(R.id.name_nick);
        mNicknameRel = findViewById(R.id.nickname_rel);
        mNameReal = findViewById(R.id.name_real);
        mRealnameRel = findViewById(R.id.realname_rel);
        mNameEmail = findViewById(R.id.name_email);
        mNamePhone = findViewById(R.id.name_phone);
        mEmailRel = findViewById(R.id.email_rel);
        mChangepswRel = findViewById(R.id.changepsw_rel);
        mUseMsgTitle.setStatus(0);
        mPhoneRel = findViewById(R.id.phone_rel);
        mUseMsgTitle.setMidleText(getString(R.string.user_center));
        mUseMsgTitle.setLeftButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mNicknameRel.setOnClickListener(this);
        mRealnameRel.setOnClickListener(this);
        mEmailRel.setOnClickListener(this);
        mPhoneRel.setOnClickListener(this);
        mChangepswRel.setOnClickListener(this);
        mHeadImg.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // Each field row passes the text it currently shows as the editor's start value, and the
        // editor closes without sending anything if that value is left unchanged.
        switch (v.getId()) {
            case R.id.nickname_rel:
                Action.startUserMsg_SettingActivity(UserMessageActivity.this, UserMsg_SettingActivity.User_nickName_setting, mNameNick.getText().toString());
                break;
            case R.id.realname_rel:
                Action.startUserMsg_SettingActivity(UserMessageActivity.this, UserMsg_SettingActivity.User_relname_setting, mNameReal.getText().toString());
                break;
            case R.id.email_rel:
                Action.startUserMsg_SettingActivity(UserMessageActivity.this, UserMsg_SettingActivity.User_email_setting, mNameEmail.getText().toString());
                break;
            case R.id.phone_rel:
                Action.startUserMsg_SettingActivity(UserMessageActivity.this, UserMsg_SettingActivity.User_phone_setting, mNamePhone.getText().toString());
                break;
            case R.id.changepsw_rel:
                Action.startChangePswActivity(UserMessageActivity.this);
                break;
            case R.id.head_img:
                showChangeIconPop();
                break;
            // The album and photo rows live in the popup, not in this layout; request codes 3 and
            // 4 given here are the ones doAction switches on.
            case R.id.album_rel: //相册获取图片
                picChangePopup.dismiss();
                checkThePermisson(UserMessageActivity.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3,
                        getString(R.string.write_permi));
                break;
            case R.id.photo_rel: //照相获取图片
                picChangePopup.dismiss();
                checkThePermisson(UserMessageActivity.this,
                        new String[]{Manifest.permission.CAMERA}, 4,
                        getString(R.string.camera_permi));
                break;

        }
    }

    private void showChangeIconPop() {
        // A new popup is built on every tap and kept in the field, so the album and photo handlers
        // dismiss the one on screen.
        picChangePopup = (PicChangePopup) new PicChangePopup(this).createPopup();
        picChangePopup.albumClick(this)
                .photoClick(this)
                .isAiface(false);
        picChangePopup.showAtLocation((View) findViewById(R.id.user_msg_linear), Gravity.BOTTOM, 0, 0);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        KLog.getInstance().d("menu onActivityResult request = %d , result = %d", requestCode, resultCode).pIntent(data).print();
        // Only RESULT_OK results are handled; any other result code skips every branch below.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Last step of the chain: the cropped image is decoded for display, and its file
                // path goes on to compression and upload.
                case UCrop.REQUEST_CROP:
                    if (resultCode == RESULT_OK) {
                        final Uri imguri = UCrop.getOutput(data);
                        KLog.getInstance().e("UCrop.REQUEST_CROP-----imguri %s", imguri).print();
                        if (imguri != null) {
                            try {
                                InputStream in = getContentResolver().openInputStream(imguri);
                                // The full bitmap is decoded now but only shown after the server
                                // accepts command 2029.
                                photo = BitmapFactory.decodeStream(in);
                                in.close();
                                // getPath is used as a file system path, which holds for file
                                // Uris.
                                configCompress(imguri.getPath());
                                KLog.getInstance().e("UCrop.REQUEST_CROP-----imgpath1 %s", imgpath).print();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (resultCode == UCrop.RESULT_ERROR) {
                        UCrop.getError(data);
                    }
                    break;
                case UCrop.RESULT_ERROR:
                    UCrop.getError(data);
                    break;
                // This result carries a content Uri in data; when data is null nothing is cropped.
                case 5002:
                    if (data != null) {
                        Uri uri = data.getData();
                        MediaUtils.initUCrop(uri, tempDir, UserMessageActivity.this);
                    }
                    break;
                // data is not read here; the image is taken from tempFile, the same file passed to
                // takePhoto.
                case 5001: // 拍照结果
                    MediaUtils.initUCrop(getImgUri(), tempDir, UserMessageActivity.this);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Compresses the cropped file into tempDir and sends the compressed file's path with command
     * 2029. If compression fails, nothing is sent, no dialog is shown and the failure is toasted.
     */
    private void configCompress(String croppedPath) {
        // Luban writes the smaller copy into tempDir and reports the outcome through the listener
        // after launch.
        Luban.with(this)
                .load(new File(croppedPath))
                .setTargetDir(tempDir.getAbsolutePath())
                .setCompressListener(new OnCompressListener() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onSuccess(File file) {

                        // Kept in a field because getResult, a separate callback, needs it to
                        // update the cached icon path.
                        imgpath = file.getPath();
                        KLog.getInstance().e("UCrop.REQUEST_CROP-----imgpath2 %s", imgpath).print();
                        // A zero exec result shows the progress dialog, which getResult dismisses
                        // when a Result with command 2029 arrives.
                        Result result = BitdogInterface.getInstance().exec(2029, String.format("{\"file_path\":\"%s\"}", imgpath),1);
                        if (result.getExecResult() == 0) {
                            showProgressDialog();
                        }

                    }

                    @Override
                    public void onError(Throwable e) {
                        ToastUtils.ToastMessage(UserMessageActivity.this, getString(R.string.set_failed));
                    }
                }).launch();

    }


    /**
     * 获取打开相机的Uri
     *
     * @return Uri
     */
    private Uri getImgUri() {
        Uri imageUri;
        // From Android N on, file Uris handed to another app are rejected, so a FileProvider
        // content Uri is built; older versions use a plain file Uri.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            imageUri = FileProvider.getUriForFile(
                    UserMessageActivity.this,
                    "com.fenlenia.lsplat.bitdog.fileProvider", // 参数二 = 清单文件里provider的 authorities 属性
                    tempFile);
        } else {
            imageUri = Uri.fromFile(tempFile);
        }
        return imageUri;
    }

    @Override
    public void doAction(int requestCode) {
        super.doAction(requestCode);
        switch (requestCode) {
            case 3://相册
                MediaUtils.openLocalImage(UserMessageActivity.this);
                break;
            case 4://相机

                // The capture target is tempFile, which onActivityResult later reads back through
                // getImgUri.
                MediaUtils.takePhoto(tempFile, UserMessageActivity.this);
                break;

        }
    }

    /**
     * Receives every Result event but acts only on command 2029; a null result just dismisses the
     * dialog. On success the decoded bitmap is shown and the new path is stored, so later visits
     * load the new icon.
     */
    @Subscribe
    public void getResult(Result result) {
        if(result == null){
            dismissProgressDialog();
            return;
        }
        if (result.getCmd() == 2029) {
            if(result.getExecResult() == 0){
                dismissProgressDialog();
                BitdogInterface.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        mHeadImg.setImageBitmap(photo);
                        mBackgroundImg.setImageBitmap(photo);
                    }
                },3);
                // Putting info back under "userInfo" makes the new icon path visible to every
                // screen that reads that entry.
                info.setUserIconPath(imgpath);
                BitdogInterface.getInstance().putData("userInfo", info);
            }else{
                ToastUtils.ToastMessage(this, getString(R.string.set_failed));
                handleError(result.getExecResult(),result.getCmd(),result.getObj());
            }
        }
    }
}
