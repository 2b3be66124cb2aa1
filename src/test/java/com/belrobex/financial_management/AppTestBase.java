/*
 * Shared harness for the Robolectric tests. Before each test body runs, a fresh BackendServer is
 * started and its URLs are written into Configs; the server is stopped afterwards. The helpers act
 * as a user would, typing into EditTexts, clicking views and reading toasts, and each one idles
 * the main looper so posted work has run before the next check. Network replies are posted from
 * another thread, so tests waiting for them use idleUntil instead of a single idle.
 */
package com.belrobex.financial_management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belrobex.backend.BackendServer;
import com.belrobex.financial_management.activity.LoginActivity;
import com.belrobex.financial_management.config.Configs;
import com.belrobex.financial_management.utils.PreferencesHelper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the backend replacement on 127.0.0.1 for each test and points the app at it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReceiverContextShadow.class)
public abstract class AppTestBase {

    /**
     * The seed user's credentials, which login() expects the server to accept.
     */
    protected static final String PHONE = "13800138000";
    protected static final String PASSWORD = "123456";

    protected BackendServer server;

    @Before
    public void startServer() throws Exception {
        server = BackendServer.start();
        // Configs fields are static, so each test overwrites them with its own server's addresses
        // before any screen is launched.
        Configs.BASE_SERVER_URL = server.url();
        Configs.BASE_IMAGE_URL = server.imageUrl();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Idles the main looper until done, for Volley's replies posted from its own thread. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // The deadline is 10 seconds. The check runs after each idle, so a condition that is
        // already true returns without sleeping.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.nanoTime() > end) {
                throw new AssertionError("not done within 10 s");
            }
            // A short sleep gives the network thread time to post its reply before the next idle.
            Thread.sleep(10);
        }
    }

    protected static <T extends Activity> T launch(Class<T> cls) {
        return launch(cls, new Intent());
    }

    protected static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        // setup drives the activity through create, start and resume, so its views exist before
        // the helpers look them up.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        return controller.get();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static String text(Activity activity, int id) {
        // Searches from the window's decor view rather than only the content root.
        return text(activity.getWindow().getDecorView(), id);
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull("no view " + id, view);
        // performClick runs the click handler at once; the idle then runs anything it posted, such
        // as toasts.
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String toast() {
        shadowOf(Looper.getMainLooper()).idle();
        // Null when no toast has been shown in this test.
        return ShadowToast.getTextOfLatestToast();
    }

    protected static Intent nextStarted(Activity activity) {
        // Takes the next started intent off the shadow's queue, so each call consumes one; null
        // when none is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The intent the activity started next, checked to be for cls. */
    protected static Intent started(Activity from, Class<?> cls) {
        Intent intent = nextStarted(from);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Launches what the activity started next, checked to be cls. */
    protected static <T extends Activity> T next(Activity from, Class<T> cls) {
        return launch(cls, started(from, cls));
    }

    /** Logs the seed user in through the login screen, as a user does. */
    protected void login() throws InterruptedException {
        LoginActivity login = launch(LoginActivity.class);
        type(login, R.id.et_phone, PHONE);
        type(login, R.id.et_password, PASSWORD);
        click(login, R.id.tv_sure);
        idleUntil(login::isFinishing);
        // Only a successful login stores a token and finishes the screen.
        assertNotNull(PreferencesHelper.getString("token"));
    }
}
