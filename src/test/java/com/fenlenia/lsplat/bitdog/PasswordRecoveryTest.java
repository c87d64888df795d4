/*
 * Tests the two-step password recovery: ForgetPswActivity takes an email or a phone number and
 * sends a code, then FindPswLastActivity takes the new password twice plus the code. sendCode()
 * runs the first step through to the second screen, and setPassword() fills and submits the
 * second. The tests check the commands sent (2022 for an email code, 20220 for a phone code, 2023
 * for the reset), the stored password, the countdown label and the toasts for bad input or
 * refusals.
 */
package com.fenlenia.lsplat.bitdog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.fenlenia.lsplat.bitdog.ui.activity.FindPswLastActivity;
import com.fenlenia.lsplat.bitdog.ui.activity.ForgetPswActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

public class PasswordRecoveryTest extends ScreenTest {

    /** Sends the first code from ForgetPswActivity and opens the second step it starts. */
    private FindPswLastActivity sendCode(String account, boolean phone) {
        // Seeds the account with "old123" so the refusal test can show that a failed reset keeps
        // it.
        service.putData("account:" + account, "old123");
        ForgetPswActivity first = open(ForgetPswActivity.class, new Intent());
        if (phone) {
            first.findViewById(R.id.phone).performClick();
        }
        type(first, phone ? R.id.account_phone : R.id.account_email, account);
        // The count is taken before Next, so the check below proves that a successful send toasts
        // nothing.
        int toasts = ShadowToast.shownToastCount();
        first.findViewById(R.id.next).performClick();
        assertTrue(progressShowing());
        reply();
        // A successful send finishes the first screen and opens the second with the account in the
        // "email" extra, phone numbers included.
        assertTrue(first.isFinishing());
        assertEquals(toasts, ShadowToast.shownToastCount());
        FindPswLastActivity last = openNext(first, FindPswLastActivity.class);
        assertEquals(account, last.getIntent().getStringExtra("email"));
        // The second screen's text is the send_mail string formatted with the account.
        assertEquals(string(R.string.send_mail, account), text(last, R.id.email_text));
        return last;
    }

    private void setPassword(FindPswLastActivity screen, String psw, String again, String code) {
        type(screen, R.id.input_psw, psw);
        type(screen, R.id.input_psw_again, again);
        type(screen, R.id.input_code, code);
        screen.findViewById(R.id.finish).performClick();
    }

    @Test
    public void recoversByEmail() {
        FindPswLastActivity screen = sendCode("forgot@example.com", false);
        // The code label shows the countdown "59s" at this point.
        reply();
        assertEquals("59s", text(screen, R.id.captcha));
        // The code that was sent is read from the service under "reset_code:" plus the account.
        setPassword(screen, "new123", "new123", (String) service.getData("reset_code:forgot@example.com"));
        reply();
        assertTrue(screen.isFinishing());
        assertEquals("new123", service.getData("account:forgot@example.com"));
        // Email recovery sends exactly the code command 2022, then the reset 2023.
        assertEquals(List.of(2022, 2023), commands);
    }

    @Test
    public void recoversByPhone() {
        FindPswLastActivity screen = sendCode("0123456789", true);
        setPassword(screen, "new123", "new123", (String) service.getData("reset_code:0123456789"));
        reply();
        assertTrue(screen.isFinishing());
        assertEquals("new123", service.getData("account:0123456789"));
        // Phone recovery sends 20220 where email sends 2022.
        assertEquals(List.of(20220, 2023), commands);
    }

    @Test
    public void resendSendsAgainByAccountKindAndRestartsTheCountdown() {
        for (String account : new String[]{"resend@example.com", "9876543210"}) {
            // The account kind picks the command: an address with "@" uses 2022, a phone number
            // uses 20220.
            int command = account.contains("@") ? 2022 : 20220;
            FindPswLastActivity screen = sendCode(account, command == 20220);
            // Drops the commands from sendCode so only the resend is counted.
            commands.clear();
            View captcha = screen.findViewById(R.id.captcha);
            // A tap while the countdown runs sends nothing.
            captcha.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
            captcha.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
            assertTrue(nothingSent());
            // Idling 61 s of main-looper time runs the countdown out, and the label turns to
            // re_send.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
            assertEquals(string(R.string.re_send), text(screen, R.id.captcha));
            // A resend must clear the code typed earlier and restart the countdown at 59s.
            type(screen, R.id.input_code, "123");
            screen.findViewById(R.id.captcha).performClick();
            reply();
            assertEquals(List.of(command), commands);
            assertEquals("", text(screen, R.id.input_code));
            assertEquals("59s", text(screen, R.id.captcha));
        }
    }

    @Test
    public void firstStepChecksToastAndSendNothing() {
        ForgetPswActivity screen = open(ForgetPswActivity.class, new Intent());
        // Empty and malformed input each give their own toast and send nothing; the phone cases
        // switch fields first.
        String[][] cases = {{"", string(R.string.mail_null)}, {"not-an-address", string(R.string.mail_error)}};
        for (String[] c : cases) {
            type(screen, R.id.account_email, c[0]);
            screen.findViewById(R.id.next).performClick();
            assertEquals(c[1], toast());
            assertTrue(nothingSent());
        }
        screen.findViewById(R.id.phone).performClick();
        // A nine-digit number is refused as malformed.
        cases = new String[][]{{"", string(R.string.phone_null)}, {"123456789", string(R.string.phone_error)}};
        for (String[] c : cases) {
            type(screen, R.id.account_phone, c[0]);
            screen.findViewById(R.id.next).performClick();
            assertEquals(c[1], toast());
            assertTrue(nothingSent());
        }
    }

    @Test
    public void newPasswordChecksToastAndSendNothing() {
        FindPswLastActivity screen = open(FindPswLastActivity.class,
                new Intent().putExtra("email", "checks@example.com"));
        // Each row is password, repeat, code and expected toast; a password lacking letters or
        // digits is refused before the repeat is looked at.
        String[][] cases = {
                {"", "", "1", string(R.string.psw_check)},
                {"abcdef", "abcdef", "1", string(R.string.psw_check)},
                {"abc123", "", "1", string(R.string.psw_null)},
                {"abc123", "abc124", "1", string(R.string.two_psw_same)},
                {"abc123", "abc123", "", string(R.string.yzm_null)},
        };
        for (String[] c : cases) {
            setPassword(screen, c[0], c[1], c[2]);
            assertEquals(c[3], toast());
            assertTrue(nothingSent());
        }
        // "ab1" meets the letters-and-digits rule but gets psw_short, and both password fields are
        // cleared.
        setPassword(screen, "ab1", "ab1", "1");
        assertEquals(string(R.string.psw_short), toast());
        assertEquals("", text(screen, R.id.input_psw) + text(screen, R.id.input_psw_again));
    }

    @Test
    public void refusalsToastTheirReasonAndKeepTheScreen() {
        ForgetPswActivity screen = open(ForgetPswActivity.class, new Intent());
        type(screen, R.id.account_email, "nobody@example.com");
        screen.findViewById(R.id.next).performClick();
        reply();
        assertEquals("no such account", toast());
        assertFalse(progressShowing());
        assertFalse(screen.isFinishing());
        assertNull(shadowOf(screen).getNextStartedActivity());

        FindPswLastActivity last = sendCode("wrong@example.com", false);
        // Picks a code that differs from the one sent: "1" if the sent code is "000000", else
        // "000000".
        setPassword(last, "new123", "new123", "000000".equals(service.getData("reset_code:wrong@example.com")) ? "1" : "000000");
        reply();
        assertEquals("wrong verification code", toast());
        assertFalse(progressShowing());
        assertFalse(last.isFinishing());
        // A refused reset keeps the old password and the screen open.
        assertEquals("old123", service.getData("account:wrong@example.com"));
    }
}
