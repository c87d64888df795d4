/*
 * Drives the registration screen under Robolectric against the in-memory account service, covering
 * the email and phone tabs, code sending and its countdown, form checks, the password eye icons
 * and rules popup, service refusals and the web page screen. The service answers each accepted
 * command by posting a Result on the main looper. Nothing arrives until reply() idles that looper,
 * and ScreenTest's commands list records the command of every reply in order. nothingSent() proves
 * a check stopped a request: no progress dialog shows and no reply comes after idling.
 */
package com.fenlenia.lsplat.bitdog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fenlenia.lsplat.bitdog.ui.activity.RegisterActivity;
import com.fenlenia.lsplat.bitdog.ui.activity.WebActivity;
import com.longse.lsapc.lsacore.sapi.sharedPreferences.StringCache;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

public class RegisterActivityTest extends ScreenTest {

    /**
     * setup() runs the screen through create, start and resume, and the intent carries no extras.
     */
    private RegisterActivity open() {
        return open(RegisterActivity.class, new Intent());
    }

    /** Fills the form of one tab: account, password twice, code. */
    private void fill(RegisterActivity screen, boolean phone, String account, String psw, String again, String code) {
        type(screen, phone ? R.id.account_phone : R.id.account, account);
        type(screen, phone ? R.id.input_psw_phone : R.id.input_psw, psw);
        type(screen, phone ? R.id.input_psw_again_phone : R.id.input_psw_again, again);
        type(screen, phone ? R.id.input_code_phone : R.id.input_code, code);
    }

    @Test
    public void registersWithEmail() {
        RegisterActivity screen = open();
        // Filled first so that the later empty-text check proves that sending a code clears the
        // code field.
        type(screen, R.id.input_code, "old");
        type(screen, R.id.account, "user@example.com");
        screen.findViewById(R.id.captcha).performClick();
        // The request is pending because the service's reply waits on the main looper, so the
        // progress dialog is still up.
        assertTrue(progressShowing());
        reply();
        assertFalse(progressShowing());
        // The email tab reuses the send_phone message.
        assertEquals(string(R.string.send_phone, "user@example.com"), toast());
        assertEquals("", text(screen, R.id.input_code));
        TextView captcha = screen.findViewById(R.id.captcha);
        assertFalse(captcha.isEnabled());
        // Advancing 61 seconds of main-looper time lets the button's countdown run out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(captcha.isEnabled());
        assertEquals(string(R.string.re_send), captcha.getText().toString());

        // The service logs the code instead of mailing it, so the test reads it from the service's
        // data under "register_code:" plus the account.
        fill(screen, false, "user@example.com", "abc123", "abc123", (String) service.getData("register_code:user@example.com"));
        screen.findViewById(R.id.register).performClick();
        reply();
        assertEquals(string(R.string.register_success), toast());
        assertTrue(screen.isFinishing());
        // On success the service stores the password under "account:" plus the account.
        assertEquals("abc123", service.getData("account:user@example.com"));
        assertEquals("agree_start_sure", StringCache.getInstance().get("key_agree_start_app"));
        assertEquals("agree_start_sure", StringCache.getInstance().get("key_other_agree_start_app1"));
        // The email code request (4009) replied before the register command (2021).
        assertEquals(List.of(4009, 2021), commands);
    }

    @Test
    public void registersWithPhone() {
        RegisterActivity screen = open();
        TextView email = screen.findViewById(R.id.email);
        TextView phone = screen.findViewById(R.id.phone);
        // Switching tabs hides the other form and swaps the label colours: the chosen tab is white
        // and the other uses contents_text.
        phone.performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.email_type).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.phone_type).getVisibility());
        assertEquals(Color.WHITE, phone.getCurrentTextColor());
        assertEquals(screen.getColor(R.color.contents_text), email.getCurrentTextColor());

        type(screen, R.id.account_phone, "0123456789");
        screen.findViewById(R.id.sms_captcha).performClick();
        reply();
        assertEquals(string(R.string.send_phone, "0123456789"), toast());
        // Only the phone tab's button counts down, and the email tab's captcha stays enabled, so
        // each tab keeps its own countdown.
        assertFalse(screen.findViewById(R.id.sms_captcha).isEnabled());
        assertTrue(screen.findViewById(R.id.captcha).isEnabled());

        fill(screen, true, "0123456789", "abc123", "abc123", (String) service.getData("register_code:0123456789"));
        screen.findViewById(R.id.register).performClick();
        reply();
        assertTrue(screen.isFinishing());
        assertEquals("abc123", service.getData("account:0123456789"));
        // 40091 is the SMS code request, the phone counterpart of 4009.
        assertEquals(List.of(40091, 2021), commands);

        // Runs the tab switch in the other direction.
        email.performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.email_type).getVisibility());
        assertEquals(Color.WHITE, email.getCurrentTextColor());
        assertEquals(screen.getColor(R.color.contents_text), phone.getCurrentTextColor());
    }

    @Test
    public void eyeIconsAndRulesPopupAidThePassword() {
        RegisterActivity screen = open();
        EditText psw = screen.findViewById(R.id.input_psw);
        EditText again = screen.findViewById(R.id.input_psw_again);
        // The two lengths differ, so the selection checks show that each toggle moves the cursor
        // to the end of its own field: 3 for "abc", 6 for "abc123".
        psw.setText("abc");
        again.setText("abc123");
        View eye = screen.findViewById(R.id.psw_show_img);
        // The first click shows the text and the show icon, and the second click hides it again.
        eye.performClick();
        assertTrue(psw.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        assertEquals(R.drawable.icon_psw_show_3x, shadowOf(((ImageView) eye).getDrawable()).getCreatedFromResId());
        assertEquals(3, psw.getSelectionEnd());
        eye.performClick();
        assertTrue(psw.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertEquals(R.drawable.icon_psw_hide_3x, shadowOf(((ImageView) eye).getDrawable()).getCreatedFromResId());
        screen.findViewById(R.id.psw_show_img_again).performClick();
        assertTrue(again.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        assertEquals(6, again.getSelectionEnd());

        // Focusing the password field shows the rules popup, taken here as the application's
        // latest popup window.
        psw.requestFocus();
        PopupWindow rules = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(rules.isShowing());
        TextView lettersDigits = rules.getContentView().findViewById(R.id.rule_letters_digits);
        TextView length = rules.getContentView().findViewById(R.id.rule_length);
        // The rules start in contents_text. "abc1" meets the letters-and-digits rule but not the
        // length rule, and "abc123" meets both, so the length threshold lies above four characters
        // and at or below six.
        assertEquals(screen.getColor(R.color.contents_text), lettersDigits.getCurrentTextColor());
        psw.setText("abc1");
        assertEquals(screen.getColor(R.color.rule_met), lettersDigits.getCurrentTextColor());
        assertEquals(screen.getColor(R.color.contents_text), length.getCurrentTextColor());
        psw.setText("abc123");
        assertEquals(screen.getColor(R.color.rule_met), length.getCurrentTextColor());
        // Focus moving to the confirm field dismisses the popup, and refocusing the password field
        // shows it again.
        again.requestFocus();
        assertFalse(rules.isShowing());
        psw.requestFocus();
        assertTrue(rules.isShowing());
        // Destroying the screen must also dismiss its popup. The later @After call of closeScreens
        // skips screens that are already destroyed.
        closeScreens();
        assertFalse(rules.isShowing());
    }

    @Test
    public void emailFormChecksToastAndSendNothing() {
        RegisterActivity screen = open();
        // Each row holds account, password, confirmation, code and the expected toast. The rows
        // also fix the order of checks: an empty account comes first, then a password without both
        // letters and digits (empty counts), then an empty confirmation, a mismatch, and an empty
        // code.
        String[][] cases = {
                {"", "abc123", "abc123", "1", string(R.string.account_null)},
                {"a@b.com", "", "", "1", string(R.string.psw_check)},
                {"a@b.com", "abcdef", "abcdef", "1", string(R.string.psw_check)},
                {"a@b.com", "123456", "123456", "1", string(R.string.psw_check)},
                {"a@b.com", "abc123", "", "1", string(R.string.psw_null)},
                {"a@b.com", "abc123", "abc124", "1", string(R.string.two_psw_same)},
                {"a@b.com", "abc123", "abc123", "", string(R.string.yzm_null)},
        };
        for (String[] c : cases) {
            fill(screen, false, c[0], c[1], c[2], c[3]);
            screen.findViewById(R.id.register).performClick();
            assertEquals(c[4], toast());
            assertTrue(nothingSent());
        }
        // "ab1" has letters and digits but is too short. The toast is psw_short, and the
        // concatenation is empty only if both password fields were cleared.
        fill(screen, false, "a@b.com", "ab1", "ab1", "1");
        screen.findViewById(R.id.register).performClick();
        assertEquals(string(R.string.psw_short), toast());
        assertEquals("", text(screen, R.id.input_psw) + text(screen, R.id.input_psw_again));
        // A lone space counts as an empty account, and the captcha button runs the same check
        // before sending.
        type(screen, R.id.account, " ");
        screen.findViewById(R.id.captcha).performClick();
        assertEquals(string(R.string.account_null), toast());
        assertTrue(nothingSent());
    }

    @Test
    public void phoneFormChecksToastAndSendNothing() {
        RegisterActivity screen = open();
        screen.findViewById(R.id.phone).performClick();
        // An empty number and a nine-digit number are refused. The ten-digit "0123456789" gets
        // past the number checks and reaches the password checks below.
        String[][] cases = {
                {"", string(R.string.account_null_phone)},
                {"123456789", string(R.string.account_ten_phone)},
        };
        for (String[] c : cases) {
            fill(screen, true, c[0], "abc123", "abc123", "1");
            screen.findViewById(R.id.register).performClick();
            assertEquals(c[1], toast());
            assertTrue(nothingSent());
        }
        fill(screen, true, "0123456789", "abcdef", "abcdef", "1");
        screen.findViewById(R.id.register).performClick();
        assertEquals(string(R.string.psw_check), toast());
        fill(screen, true, "0123456789", "ab1", "ab1", "1");
        screen.findViewById(R.id.register).performClick();
        assertEquals(string(R.string.psw_short), toast());
        assertEquals("", text(screen, R.id.input_psw_phone) + text(screen, R.id.input_psw_again_phone));
        type(screen, R.id.account_phone, "");
        screen.findViewById(R.id.sms_captcha).performClick();
        // The SMS button's empty-number toast is compared with a literal, not a string resource.
        assertEquals("手机号码不能为空", toast());
        assertTrue(nothingSent());
    }

    @Test
    public void serviceRefusalsToastTheirReasonAndKeepTheScreen() {
        // Seeding the account makes the service refuse the 4009 code request. Its reason arrives
        // as the Result's obj and is toasted as is, and no countdown starts.
        service.putData("account:taken@example.com", "abc123");
        RegisterActivity screen = open();
        type(screen, R.id.account, "taken@example.com");
        screen.findViewById(R.id.captcha).performClick();
        reply();
        assertEquals("account already registered", toast());
        assertTrue(screen.findViewById(R.id.captcha).isEnabled());

        type(screen, R.id.account, "new@example.com");
        screen.findViewById(R.id.captcha).performClick();
        reply();
        // The service's codes are six digits, so "wrong" never matches and the register command is
        // refused. The dialog closes and the screen stays open.
        fill(screen, false, "new@example.com", "abc123", "abc123", "wrong");
        screen.findViewById(R.id.register).performClick();
        reply();
        assertEquals("wrong verification code", toast());
        assertFalse(progressShowing());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void webActivityShowsThePageOfItsType() {
        RegisterActivity screen = open();
        // start() only fires an intent, and openNext builds WebActivity from it. The page is the
        // content view's first child, and it loads the asset named after the type, web_2.html for
        // type 2.
        WebActivity.start(screen, 2);
        WebActivity web = openNext(screen, WebActivity.class);
        WebView page = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file:///android_asset/web_2.html", shadowOf(page).getLastLoadedUrl());
    }
}
