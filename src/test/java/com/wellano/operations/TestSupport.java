package com.wellano.operations;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelmelin.support.data.cache.CacheProvider;
import com.pelmelin.support.data.cache.MemoryDiskCache;
import com.pelmelin.support.refresh.RefreshDispatcher;
import com.wellano.operations.api2.CustomerApi2;
import com.wellano.operations.api2.SmsApi;
import com.wellano.operations.model.update.UpdateApplication;
import com.wellano.operations.request.RequestAddressManager;
import com.wellano.operations.service.OrderService;
import com.wellano.stub.server.Server;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Scanner;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Runs the app as the phone would, against the backend stand-in: one server for the whole run,
 * the app's data folder cleared and pointed at it before each test.
 */
public class TestSupport {

    public static final String DATA = "/data/data/com.wellano.operations";
    private static Server server;
    /** The app's order service, bound by the host in prepare(). */
    public static OrderService orderService;

    /**
     * Clears the app's data folder, starts a freshly seeded stand-in and points the app at it
     * through its own address file.
     */
    public static Server prepare() throws Exception {
        if (server != null) {
            server.stop();
        }
        server = Server.start(0);
        File data = new File(DATA);
        deleteTree(data);
        new File(data, "odc").mkdirs();
        // The app's caches live on in statics from test to test: empty their memory too.
        for (String name : new String[] {"cache", "stringCache"}) {
            Field field = CacheProvider.class.getDeclaredField(name);
            field.setAccessible(true);
            Object cache = field.get(null);
            if (cache != null) {
                Field memory = MemoryDiskCache.class.getDeclaredField("memory");
                memory.setAccessible(true);
                ((Map<?, ?>) memory.get(cache)).clear();
            }
        }
        UpdateApplication.Companion.setINSTANCE(null);
        // FileProvider keeps the roots it read (a folder of an earlier test) in a static too.
        Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        RequestAddressManager.saveAddress(server.baseUrl(), "stand-in");
        // The host binds the app's order service as a phone would.
        orderService = Robolectric.setupService(OrderService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), OrderService.class),
                orderService.onBind(new Intent()));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA",
                "android.permission.ACCESS_FINE_LOCATION");
        return server;
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    private static Object backend() throws Exception {
        Field backend = Server.class.getDeclaredField("backend");
        backend.setAccessible(true);
        return backend.get(server);
    }

    /** Runs the steps while the stand-in answers no request (a slow network); the requests are answered after. */
    public static void whileStandInWaits(Runnable steps) throws Exception {
        synchronized (backend()) {
            steps.run();
        }
    }

    /** The SMS code the stand-in last sent to the phone (what its owner reads on the phone). */
    @SuppressWarnings("unchecked")
    public static String smsCode(String phone) throws Exception {
        Object store = backend();
        Field codes = store.getClass().getDeclaredField("smsCodes");
        codes.setAccessible(true);
        synchronized (store) {
            return ((Map<String, String>) codes.get(store)).get(phone);
        }
    }

    /** Registers a new account as the sign-up screens do: an SMS code to the phone, then the account. */
    public static void register(String phone, String password) throws Exception {
        int[] status = {-2};
        SmsApi.getInstance().sendSms(phone, (code, msg) -> status[0] = code);
        waitFor(() -> status[0] != -2);
        status[0] = -2;
        CustomerApi2.getInstance().registerCustomer(phone, password, smsCode(phone), (code, msg, id) -> status[0] = code);
        waitFor(() -> status[0] != -2);
        if (status[0] != 0) {
            throw new AssertionError("registration refused: " + status[0]);
        }
    }

    /** Takes the network away (the app's server address points at a closed port) or gives it back. */
    public static void offline(boolean off) throws Exception {
        String address = server.baseUrl();
        if (off) {
            try (ServerSocket closed = new ServerSocket(0)) {
                address = "http://127.0.0.1:" + closed.getLocalPort();
            }
        }
        RequestAddressManager.saveAddress(address, "stand-in");
    }

    /**
     * The camera app answers the screen's last camera request with a photo after the system, short
     * of memory, rebuilt the screen from its saved state; returns the rebuilt screen.
     */
    public static <T extends Activity> T cameraAnswersRebuiltScreen(ActivityController<T> screen) throws Exception {
        shadowOf(screen.get()).getNextStartedActivity();
        Intent camera = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = screen.get().getContentResolver().openOutputStream(photo)) {
            Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.GREEN);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        screen.recreate();
        shadowOf(screen.get()).receiveResult(camera, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        return screen.get();
    }

    /** Whether the view shows the photo that cameraAnswersRebuiltScreen took (native graphics only). */
    public static boolean shotByCamera(ImageView view) {
        Drawable shown = view.getDrawable();
        if (!(shown instanceof BitmapDrawable)) {
            return false;
        }
        Bitmap bitmap = ((BitmapDrawable) shown).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) == Color.GREEN;
    }

    /** The service connections the app holds now (the map's location client holds one while it runs). */
    public static List<ServiceConnection> boundServices() {
        return new ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections());
    }

    /** The listeners the app's event dispatcher holds now. */
    @SuppressWarnings("unchecked")
    public static List<Object> eventListeners() throws Exception {
        Field listeners = RefreshDispatcher.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        return (List<Object>) listeners.get(RefreshDispatcher.getInstance());
    }

    /** Calls a path of the stand-in (its test hooks: what only its other users can do) and returns the reply. */
    public static String stub(String pathAndQuery) throws Exception {
        try (InputStream in = new URL(server.baseUrl() + pathAndQuery).openStream()) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    /** Pulls a refresh layout down with a finger. */
    public static void pull(View layout) {
        long t = SystemClock.uptimeMillis();
        float down = 200 * layout.getResources().getDisplayMetrics().density;
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 5, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 50, 5 + down, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 50, 5 + down, 0));
    }

    /** Runs the main looper until the condition holds (background HTTP answers), or fails. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /** The activity that the given one started last, created and resumed, or null. */
    @SuppressWarnings("unchecked")
    public static Activity next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Follows started activities until one starts no other within the wait. */
    public static Activity follow(Activity start) throws Exception {
        Activity current = start;
        while (true) {
            final Activity from = current;
            try {
                waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
            } catch (AssertionError e) {
                return current;
            }
            current = next(from);
        }
    }

    /** The texts and ids of the visible views, one a line. */
    public static String describe(View view) {
        StringBuilder out = new StringBuilder();
        describe(view, out, "");
        return out.toString();
    }

    private static void describe(View view, StringBuilder out, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = "";
        if (view.getId() > 0) {
            try {
                id = view.getResources().getResourceEntryName(view.getId());
            } catch (android.content.res.Resources.NotFoundException e) {
                id = String.valueOf(view.getId());
            }
        }
        if (!id.isEmpty() || view instanceof TextView) {
            out.append(indent).append(view.getClass().getSimpleName()).append(' ').append(id);
            if (view instanceof TextView) {
                out.append(" \"").append(((TextView) view).getText()).append('"');
            }
            out.append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), out, indent + "  ");
            }
        }
    }
}
