package ru.zaldevel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.briletec.server.Request;
import com.briletec.server.ServiceCallTask;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import ru.zaldevel.model.Settings;
import stub.ApiServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs each test against a fresh API stand-in on 127.0.0.1, found through helix.host, barcode.host and qr.host. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final String USER = "7f3c2a10-5b4e-4d1a-9c6e-2e8b1f0a4d01";
    protected ApiServer api;

    @Before
    public void startStandIn() throws Exception {
        api = ApiServer.start(0);
        System.setProperty("helix.host", api.url());
        System.setProperty("barcode.host", api.url());
        System.setProperty("qr.host", api.url());
    }

    @After
    public void stopStandIn() throws Exception {
        api.stop();
        // Each test gets a new app, but statics outlive it: the next app loads Settings anew.
        settingsInstance().set(null, null);
    }

    /** Loads Settings anew from the app's preferences, as a new process does. */
    public static void reloadSettings() throws Exception {
        settingsInstance().set(null, null);
        Settings.initInstance(RuntimeEnvironment.getApplication());
    }

    private static Field settingsInstance() throws NoSuchFieldException {
        Field instance = Settings.class.getDeclaredField("instance");
        instance.setAccessible(true);
        return instance;
    }

    /** Logs the account of ivanova@example.com in, as LoginActivity stores it. */
    public static void login() {
        Settings.getInstance().setUserId(USER);
        Settings.getInstance().save();
    }

    /** Starts an activity as the app starts it, with the intent given, and shows it. */
    public static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().visible().get();
    }

    /** Starts the app's activity that `from` asked for next (system intents, such as permission requests, skipped). */
    public static Activity next(Activity from) throws ClassNotFoundException {
        Intent intent;
        do {
            intent = shadowOf(from).getNextStartedActivity();
        } while (intent.getComponent() == null);
        return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    /** The texts that the activity's window shows. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    public static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The view under root that shows the text, or null. */
    public static View find(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The alert shown last (AlertFragment builds framework alerts), or null. */
    public static AlertDialog alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The text of the barcode or QR code that the image view shows, read back with ZXing. */
    public static String code(ImageView view) throws Exception {
        Bitmap b = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int[] pixels = new int[b.getWidth() * b.getHeight()];
        b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), pixels))),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, true)).getText();
    }

    /** Counts the requests the stand-in answers at this path. */
    public AtomicInteger count(String path) {
        AtomicInteger n = new AtomicInteger();
        ApiServer.Handler handler = api.routes.get(path);
        api.routes.put(path, r -> {
            n.incrementAndGet();
            return handler.handle(r);
        });
        return n;
    }

    /**
     * Holds the app's next call to each path back, so that their answers come after the others;
     * the runnable returned sends them and lets their answers be handled.
     */
    public static Runnable hold(String... paths) {
        List<String> waiting = new ArrayList<>(Arrays.asList(paths));
        List<FutureTask<?>> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(r -> {
            Object task = ReflectionHelpers.getField(r, "this$0");
            String action = task instanceof ServiceCallTask ? ReflectionHelpers.<Request>getField(task, "request").getAction() : "";
            if (waiting.removeIf(action::endsWith)) {
                held.add((FutureTask<?>) r);
            } else {
                AsyncTask.THREAD_POOL_EXECUTOR.execute(r);
            }
        });
        return () -> {
            held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
            waitUntil(() -> held.stream().allMatch(FutureTask::isDone));
            shadowOf(Looper.getMainLooper()).idle();
        };
    }

    /**
     * A finger pulled down the refresh layout. Robolectric runs the spinner's animation but never
     * calls the view's onAnimationEnd, where the layout tells its listener: that call is made here.
     */
    public static void pull(SwipeRefreshLayout layout) {
        long t = SystemClock.uptimeMillis();
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 60}, {MotionEvent.ACTION_MOVE, 400}, {MotionEvent.ACTION_UP, 400}}) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 100, e[1], 0));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(layout, "mCircleView"), "onAnimationEnd");
    }

    /**
     * Waits until no request has run and the main looper has had nothing to do for 50 ms (a task
     * just handed to a new pool thread is not counted as active yet).
     */
    public static void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long[] quiet = {0};
        waitUntil(() -> {
            boolean idle = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle();
            if (!idle || quiet[0] == 0) quiet[0] = idle ? System.currentTimeMillis() : 0;
            return idle && System.currentTimeMillis() - quiet[0] >= 50;
        });
    }

    /** Lets the main looper and the background requests run until the condition holds. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
