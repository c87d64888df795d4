/*
 * Tests the avatar change on the profile screen: the avatar tap opens a source popup, the source
 * asks one permission, the album pick or camera shot is cropped into the icon directory, and the
 * crop is compressed and sent as command 2029. choose() drives the popup and the permission
 * answer; cropAndUpload() plays the crop step and checks the upload and both image views.
 */
package com.fenlenia.lsplat.bitdog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.fenlenia.lsplat.bitdog.ui.activity.UserMessageActivity;
import com.fenlenia.lsplat.work.file.FileManager;
import com.fenlenia.lsplat.work.mode.UserInfo;
import com.longse.lsapc.lsacore.mode.Result;
import com.yalantis.ucrop.UCrop;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

public class AvatarTest extends ScreenTest {
    private UserInfo info;
    private UserMessageActivity screen;

    @Before
    public void openProfile() {
        info = new UserInfo();
        // Put before open(), since the screen reads the profile as it starts.
        service.putData("userInfo", info);
        screen = open(UserMessageActivity.class, new Intent());
    }

    /** Taps the avatar, then one source in the popup, and answers the permission question. */
    private void choose(int source, String permission, int requestCode, boolean grant) {
        screen.findViewById(R.id.head_img).performClick();
        // The latest popup is the source picker the avatar tap just showed.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(source).performClick();
        assertFalse(popup.isShowing());
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertEquals(requestCode, asked.requestCode);
        // One permission per source: album asks WRITE_EXTERNAL_STORAGE with code 3, camera asks
        // CAMERA with code 4.
        assertEquals(List.of(permission), List.of(asked.requestedPermissions));
        // Robolectric queues the permission request as a started activity; taking it here leaves
        // the pick, the capture or nothing next in the queue.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(screen).getNextStartedActivityForResult().intent.getAction());
        if (grant) {
            // Recorded before dispatch so later permission checks agree with the answer.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        }
        // Delivers the answer through the platform's permission-result key, which reaches
        // BaseActivity.onRequestPermissionsResult with one grant or deny entry.
        shadowOf(screen).internalCallDispatchActivityResult("@android:requestPermissions:", requestCode, Activity.RESULT_OK,
                new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
    }

    private static void writeImage(OutputStream out) throws IOException {
        try (OutputStream image = out) {
            // A 2×2 four-colour bitmap compressed as JPEG gives a decodable file;
            // try-with-resources closes the stream.
            Bitmap.createBitmap(new int[]{Color.RED, Color.GREEN, Color.BLUE, Color.WHITE}, 2, 2, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.JPEG, 90, image);
        }
    }

    /** UCrop's part: crops into the output it was given, answers, and the photo goes up. */
    private void cropAndUpload(Uri source) throws Exception {
        ShadowActivity.IntentForResult crop = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(UCrop.REQUEST_CROP, crop.requestCode);
        assertEquals(source, crop.intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI));
        Uri output = crop.intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        // The crop output must sit directly in the icon directory.
        assertEquals(FileManager.getIconFileDir(), new File(output.getPath()).getParent());
        writeImage(new FileOutputStream(output.getPath()));
        shadowOf(screen).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
        // The upload is not done when receiveResult returns: the loop polls up to 500 times, 10 ms
        // apart (about 5 s), idling the main looper each time, until a command appears.
        for (int i = 0; i < 500 && commands.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(List.of(2029), commands);
        // The icon path names the compressed copy in the icon directory, and the service holds the
        // same path under "profile:file_path".
        File compressed = new File(info.getUserIconPath());
        assertTrue(compressed.isFile());
        assertEquals(FileManager.getIconFileDir(), compressed.getParent());
        assertEquals(info.getUserIconPath(), service.getData("profile:file_path"));
        // Both the avatar and the background must show a bitmap, not the no_icon resource.
        for (int view : new int[]{R.id.head_img, R.id.background_img}) {
            Drawable shown = ((ImageView) screen.findViewById(view)).getDrawable();
            assertNotNull(((BitmapDrawable) shown).getBitmap());
            assertNotEquals(R.drawable.no_icon, shadowOf(shown).getCreatedFromResId());
        }
    }

    @Test
    public void changesTheAvatarFromTheAlbum() throws Exception {
        choose(R.id.album_rel, Manifest.permission.WRITE_EXTERNAL_STORAGE, 3, true);
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(5002, pick.requestCode);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The picked file sits in the cache directory and is returned as a file Uri that must
        // reach the crop unchanged.
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
        writeImage(new FileOutputStream(picked));
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        cropAndUpload(Uri.fromFile(picked));
    }

    @Test
    public void changesTheAvatarFromTheCamera() throws Exception {
        choose(R.id.photo_rel, Manifest.permission.CAMERA, 4, true);
        ShadowActivity.IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(5001, camera.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The capture target is a content Uri under the package's ".fileProvider" authority.
        assertEquals("content", photo.getScheme());
        assertEquals("com.fenlenia.lsplat.bitdog.fileProvider", photo.getAuthority());
        // Writes the photo at the icon-directory file that the Uri's last path segment names.
        writeImage(new FileOutputStream(new File(FileManager.getIconFileDir(), photo.getLastPathSegment())));
        // The camera answers with no data, so the crop input must be the Uri the screen gave it.
        shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, null);
        cropAndUpload(photo);
    }

    @Test
    public void refusedPermissionsCancelledStepsAndRefusedUploadChangeNothing() {
        // Each refusal toasts its source's message; the null check proves neither refusal started
        // anything, as choose() already took the permission intents.
        choose(R.id.album_rel, Manifest.permission.WRITE_EXTERNAL_STORAGE, 3, false);
        assertEquals(string(R.string.write_permi), toast());
        choose(R.id.photo_rel, Manifest.permission.CAMERA, 4, false);
        assertEquals(string(R.string.camera_permi), toast());
        assertNull(shadowOf(screen).getNextStartedActivityForResult());

        choose(R.id.album_rel, Manifest.permission.WRITE_EXTERNAL_STORAGE, 3, true);
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        // A cancelled pick starts no crop.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(screen).getNextStartedActivityForResult());

        // A refused 2029 reply shows set_failed, then the reason as the last toast, and leaves the
        // icon path unset.
        EventBus.getDefault().post(new Result(2029, 1, "file too large"));
        assertTrue(ShadowToast.showedToast(string(R.string.set_failed)));
        assertEquals("file too large", toast());
        assertNull(info.getUserIconPath());
    }
}
