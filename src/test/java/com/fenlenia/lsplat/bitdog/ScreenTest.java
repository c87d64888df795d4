package com.fenlenia.lsplat.bitdog;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.longse.lsapc.lsacore.BitdogInterface;
import com.longse.lsapc.lsacore.mode.Result;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens screens as Android does and plays the user's part; the service is the stand-in in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest {
    protected final BitdogInterface service = BitdogInterface.getInstance();
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    /** The command of each reply the service posted, in order. */
    protected final List<Integer> commands = new ArrayList<>();

    @Before
    public void listen() {
        EventBus.getDefault().register(this);
    }

    @After
    public void stopListening() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onReply(Result result) {
        commands.add(result.getCmd());
    }

    protected <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    /** Opens the screen that activity started last, with its intent. */
    protected <T extends Activity> T openNext(Activity activity, Class<T> screen) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return open(screen, next);
    }

    /** The user comes back to activity from the screen above it. */
    protected void returnTo(Activity activity) {
        for (ActivityController<? extends Activity> screen : screens) {
            if (screen.get() == activity) {
                screen.pause().stop().restart().start().resume();
            }
        }
    }

    protected void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Runs what waits on the main thread (the service's replies among it); a finished screen is destroyed, as Android does. */
    protected void reply() {
        shadowOf(Looper.getMainLooper()).idle();
        for (ActivityController<? extends Activity> screen : screens) {
            if (screen.get().isFinishing() && !screen.get().isDestroyed()) {
                screen.destroy();
            }
        }
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static boolean progressShowing() {
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
    }

    /** Nothing went to the service: no dialog shows, and no reply comes. */
    protected boolean nothingSent() {
        int replies = commands.size();
        boolean waiting = progressShowing();
        shadowOf(Looper.getMainLooper()).idle();
        return !waiting && commands.size() == replies;
    }

    protected static String string(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    @After
    public void closeScreens() {
        for (ActivityController<? extends Activity> screen : screens) {
            if (!screen.get().isDestroyed()) {
                screen.destroy();
            }
        }
    }
}
