/*
 * Tests the profile screen and its field editor. Each test signs in a filled UserInfo through the
 * service; profile() opens UserMessageActivity, whose rows open UserMsg_SettingActivity with a
 * type and the current value. A save sends one command for its field, stores the value under
 * "profile:" plus the field key, and updates the shared UserInfo.
 */
package com.fenlenia.lsplat.bitdog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.EditText;
import android.widget.ImageView;

import com.fenlenia.lsplat.bitdog.ui.activity.ForgetPswActivity;
import com.fenlenia.lsplat.bitdog.ui.activity.UserMessageActivity;
import com.fenlenia.lsplat.bitdog.ui.activity.UserMsg_SettingActivity;
import com.fenlenia.lsplat.work.mode.UserInfo;
import com.longse.lsapc.lsacore.mode.Result;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class ProfileTest extends ScreenTest {
    private UserInfo info;

    @Before
    public void signIn() {
        info = new UserInfo();
        info.setSubName("Bit");
        info.setRealName("Dog Owner");
        info.setEmail("owner@example.com");
        info.setPhoneNumber("0123456789");
        // The same UserInfo object is read back after saves, so field edits must land in this
        // instance.
        service.putData("userInfo", info);
    }

    private UserMessageActivity profile() {
        return open(UserMessageActivity.class, new Intent());
    }

    @Test
    public void showsTheSignedInUser() {
        UserMessageActivity screen = profile();
        assertEquals(string(R.string.user_center), text(screen, R.id.title_middle));
        // The use_msg view's background colour must be 0, transparent.
        assertEquals(0, ((ColorDrawable) screen.findViewById(R.id.use_msg).getBackground()).getColor());
        assertEquals("Bit", text(screen, R.id.name_nick));
        assertEquals("Dog Owner", text(screen, R.id.name_real));
        assertEquals("owner@example.com", text(screen, R.id.name_email));
        assertEquals("0123456789", text(screen, R.id.name_phone));
        // With no icon path, the avatar shows no_icon.
        assertEquals(R.drawable.no_icon, shadowOf(((ImageView) screen.findViewById(R.id.head_img)).getDrawable()).getCreatedFromResId());

        // A missing profile makes the screen finish at once.
        service.putData("userInfo", null);
        assertTrue(profile().isFinishing());
    }

    @Test
    public void editsTheNickNameAndShowsItOnReturn() {
        UserMessageActivity screen = profile();
        screen.findViewById(R.id.nickname_rel).performClick();
        UserMsg_SettingActivity setting = openNext(screen, UserMsg_SettingActivity.class);
        assertEquals(string(R.string.change_nick), text(setting, R.id.title_middle));
        assertEquals(string(R.string.nick_name), text(setting, R.id.name_text));
        EditText edit = setting.findViewById(R.id.name_edit);
        assertEquals("Bit", edit.getText().toString());
        // The editor opens with the current value and the cursor at its end, 3 for "Bit".
        assertEquals(3, edit.getSelectionEnd());
        edit.setText("Bitty");
        setting.findViewById(R.id.save_btn).performClick();
        // Save shows the progress dialog until the reply, then the editor finishes.
        assertTrue(progressShowing());
        reply();
        assertTrue(setting.isFinishing());
        assertEquals(List.of(2024), commands);
        assertEquals("Bitty", service.getData("profile:nick_name"));
        // Back on the profile screen the row shows the new nick, so the screen refreshes on
        // return.
        returnTo(screen);
        assertEquals("Bitty", text(screen, R.id.name_nick));
    }

    @Test
    public void eachFieldSendsItsOwnCommand() {
        int[] rows = {R.id.realname_rel, R.id.email_rel, R.id.phone_rel};
        int[] titles = {R.string.change_real, R.string.change_email, R.string.change_phone};
        // Rows, titles, commands and service keys match by index: real name 2025 under real_name,
        // email 20252 under email_addr, phone 20251 under phone_number.
        int[] sent = {2025, 20252, 20251};
        String[] fields = {"real_name", "email_addr", "phone_number"};
        UserMessageActivity screen = profile();
        for (int i = 0; i < rows.length; i++) {
            screen.findViewById(rows[i]).performClick();
            UserMsg_SettingActivity setting = openNext(screen, UserMsg_SettingActivity.class);
            assertEquals(string(titles[i]), text(setting, R.id.title_middle));
            // Values with quotes and spaces must reach the service unchanged.
            type(setting, R.id.name_edit, "new \"" + fields[i] + "\"");
            setting.findViewById(R.id.save_btn).performClick();
            reply();
            assertTrue(setting.isFinishing());
            // commands.get(i) is the i-th command sent across the loop.
            assertEquals(sent[i], (int) commands.get(i));
            assertEquals("new \"" + fields[i] + "\"", service.getData("profile:" + fields[i]));
        }
        assertEquals("new \"real_name\"", info.getRealName());
        assertEquals("new \"email_addr\"", info.getEmail());
        assertEquals("new \"phone_number\"", info.getPhoneNumber());
    }

    @Test
    public void saveChecksAndRefusals() {
        UserMsg_SettingActivity setting = open(UserMsg_SettingActivity.class, new Intent()
                .putExtra("type", UserMsg_SettingActivity.User_nickName_setting).putExtra("user", "Bit"));
        // Blank input toasts content_null and sends nothing.
        type(setting, R.id.name_edit, "  ");
        setting.findViewById(R.id.save_btn).performClick();
        assertEquals(string(R.string.content_null), toast());
        assertTrue(nothingSent());
        // " Bit " trims to the current "Bit", so save finishes without sending.
        type(setting, R.id.name_edit, " Bit ");
        setting.findViewById(R.id.save_btn).performClick();
        assertTrue(nothingSent());
        assertTrue(setting.isFinishing());

        setting = open(UserMsg_SettingActivity.class, new Intent()
                .putExtra("type", UserMsg_SettingActivity.User_relname_setting).putExtra("user", "Dog Owner"));
        // A failed 2025 reply toasts set_failed then its reason, keeps the editor open and leaves
        // the real name unchanged.
        EventBus.getDefault().post(new Result(2025, 1, "name not allowed"));
        assertTrue(ShadowToast.showedToast(string(R.string.set_failed)));
        assertEquals("name not allowed", toast());
        assertFalse(setting.isFinishing());
        assertEquals("Dog Owner", info.getRealName());
    }

    @Test
    public void changePasswordOpensTheRecoveryFlow() {
        UserMessageActivity screen = profile();
        screen.findViewById(R.id.changepsw_rel).performClick();
        // Change password opens ForgetPswActivity, the first screen of the recovery flow.
        assertEquals(ForgetPswActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
