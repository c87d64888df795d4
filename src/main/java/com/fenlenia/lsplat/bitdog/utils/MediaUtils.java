package com.fenlenia.lsplat.bitdog.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.IOException;

/**
 * Album, camera and crop steps of the avatar change; UserMessageActivity.onActivityResult takes
 * their answers by request code.
 */
public class MediaUtils {

    public static String getPhotoFileName() {
        return "IMG_" + System.currentTimeMillis() + ".jpg";
    }

    public static void openLocalImage(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        activity.startActivityForResult(intent, 5002);
    }

    /**
     * The camera writes the photo into file, reached through the app's FileProvider.
     */
    public static void takePhoto(File file, Activity activity) {
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileProvider", file);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, 5001);
    }

    /**
     * Crops source into a new file in dir; the answer comes back as UCrop.REQUEST_CROP.
     */
    public static void initUCrop(Uri source, File dir, Activity activity) {
        try {
            File destination = File.createTempFile("crop_", ".jpg", dir);
            UCrop.of(source, Uri.fromFile(destination)).start(activity);
        } catch (IOException e) {
            ToastUtils.ToastMessage(activity, e.getMessage());
        }
    }
}
