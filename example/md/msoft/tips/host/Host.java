package md.msoft.tips.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.messaging.RemoteMessage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.Backend;
import md.msoft.tips.activity.SplashActivity;
import md.msoft.tips.api.RestClient;
import md.msoft.tips.service.FirebaseMessageService;

import okhttp3.OkHttpClient;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import retrofit2.Retrofit;

/**
 * The host's part, which a device and its user would play: starts the app from its launcher, keeps
 * the activity stack (starts, results, finishes), clicks and types as a user, answers what lies
 * outside the app (account chooser, provider pages, picker, browser), delivers push messages, and
 * shows the screen. Used by the start example and the tests.
 */
public class Host {
    private static final ByteArrayOutputStream backendLog = new ByteArrayOutputStream();

    /** An activity on the stack, with who started it for which result. */
    static class Entry {
        ActivityController<? extends Activity> controller;
        Entry requester;
        int requestCode;
        boolean stopped;
    }

    /** A request that left the app (browser, chooser, picker, provider page). */
    public static class Outside {
        public final Intent intent;
        final Entry requester;
        final int requestCode;

        Outside(Intent intent, Entry requester, int requestCode) {
            this.intent = intent;
            this.requester = requester;
            this.requestCode = requestCode;
        }
    }

    private final List<Entry> stack = new ArrayList<>();
    public final List<Outside> outside = new ArrayList<>();

    /**
     * Before the app starts: Retrofit delivers on the main thread as on a device, and unless the
     * remote-config setting is given, the backend stand-in is started here on a free port and the
     * setting points the app at it. A test's EventBus subscribers do not outlive it.
     */
    public static synchronized void prepare() throws IOException {
        System.setProperty("java.vm.name", "Dalvik");
        if (System.getProperty("tips.remote.config", System.getenv("TIPS_REMOTE_CONFIG")) == null) {
            int port = new Backend(new PrintStream(backendLog, true, StandardCharsets.UTF_8)).start(0);
            File setting = File.createTempFile("remote-config", ".properties");
            setting.deleteOnExit();
            Files.writeString(setting.toPath(), "api_base_url=http://127.0.0.1:" + port + "/\npay_url=http://127.0.0.1:" + port + "/pay\n");
            System.setProperty("tips.remote.config", setting.getPath());
        }
    }

    /** Forgets the EventBus subscribers of a finished test (the bus is the process's own). */
    public static void reset() throws ReflectiveOperationException {
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
    }

    /** What the backend stand-in started here has written to its log. */
    public static String backendLog() {
        return backendLog.toString(StandardCharsets.UTF_8);
    }

    /** The code of the last SMS that the backend stand-in sent to the phone, read from its log. */
    public static String sms(String phone) {
        Matcher m = Pattern.compile("SMS to " + Pattern.quote(phone) + " in \\w+: Tips.Md code (\\d+)").matcher(backendLog.toString(StandardCharsets.UTF_8));
        String code = null;
        while (m.find()) {
            code = m.group(1);
        }
        return code;
    }

    public Host launch() {
        open(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class), null, -1);
        settle();
        return this;
    }

    public Activity top() {
        return stack.get(stack.size() - 1).controller.get();
    }

    /** The app's process starts again: its activities are gone, the application is created anew. */
    public Host restart() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry entry = stack.get(i);
            if (!entry.stopped) {
                entry.controller.pause().stop();
            }
            entry.controller.destroy();
        }
        stack.clear();
        outside.clear();
        RuntimeEnvironment.getApplication().onCreate();
        return launch();
    }

    /**
     * Runs the main thread, with device time passing as real time does, until the app is quiet: no
     * due work and no REST call in flight, for 20 rounds and 100 ms.
     */
    public void settle() {
        long start = System.currentTimeMillis();
        long quiet = start;
        int quietRounds = 0;
        while (quietRounds < 20 || System.currentTimeMillis() - quiet < 100) {
            boolean busy = route() || inFlight() || !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            quietRounds = busy ? 0 : quietRounds + 1;
            if (busy) {
                quiet = System.currentTimeMillis();
            }
            if (System.currentTimeMillis() - start > 30_000) {
                throw new IllegalStateException("the app did not settle");
            }
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Whether the REST client has a call on the network (its answer is then posted to the main thread). */
    private static boolean inFlight() {
        if (RestClient.apiInterface == null) {
            return false;
        }
        try {
            Object handler = Proxy.getInvocationHandler(RestClient.apiInterface);
            for (Field field : handler.getClass().getDeclaredFields()) {
                if (field.getType() == Retrofit.class) {
                    field.setAccessible(true);
                    OkHttpClient client = (OkHttpClient) ((Retrofit) field.get(handler)).callFactory();
                    return client.dispatcher().runningCallsCount() + client.dispatcher().queuedCallsCount() > 0;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return false;
    }

    /** Lets time pass on the device, as for a countdown. */
    public void wait(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        settle();
    }

    private boolean route() {
        boolean changed = false;
        // Robolectric keeps one list of started activities for the process: the activity on top
        // started each one.
        ShadowActivity.IntentForResult started;
        while (!stack.isEmpty() && (started = shadowOf(top()).getNextStartedActivityForResult()) != null) {
            changed = true;
            Intent intent = started.intent;
            Entry requester = stack.get(stack.size() - 1);
            if (intent.getComponent() != null && intent.getComponent().getPackageName().equals("md.msoft.tips")) {
                open(intent, requester, started.requestCode);
            } else {
                outside.add(new Outside(intent, requester, started.requestCode));
            }
        }
        for (Entry entry : new ArrayList<>(stack)) {
            if (entry.controller.get().isFinishing()) {
                changed = true;
                close(entry);
            }
        }
        return changed;
    }

    private void open(Intent intent, Entry requester, int requestCode) {
        Entry below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null && !below.stopped) {
            below.controller.pause();
        }
        Entry entry = new Entry();
        entry.requester = requester;
        entry.requestCode = requestCode;
        try {
            entry.controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        stack.add(entry);
        if (below != null && !below.stopped) {
            below.controller.stop();
            below.stopped = true;
        }
    }

    private void close(Entry entry) {
        boolean wasTop = top() == entry.controller.get();
        if (!entry.stopped) {
            entry.controller.pause().stop();
        }
        entry.controller.destroy();
        stack.remove(entry);
        Entry back = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (wasTop && back != null && back.stopped) {
            back.controller.restart();
            back.stopped = false;
        }
        if (entry.requester != null && entry.requestCode >= 0 && stack.contains(entry.requester)) {
            ShadowActivity finished = shadowOf(entry.controller.get());
            shadowOf(entry.requester.controller.get()).callOnActivityResult(entry.requestCode, finished.getResultCode(), finished.getResultIntent());
        }
        if (wasTop && back != null) {
            back.controller.resume();
        }
    }

    /** Answers the last request that left the app for a result, as the other app would. */
    public void answer(int resultCode, Intent data) {
        Outside request = null;
        for (Outside o : outside) {
            if (o.requestCode >= 0) {
                request = o;
            }
        }
        outside.remove(request);
        shadowOf(request.requester.controller.get()).callOnActivityResult(request.requestCode, resultCode, data);
        settle();
    }

    /**
     * The view with this resource id name ("android:" before the framework's, as a dialog's
     * android:message and android:button1), in the dialog on top if one shows, else in the screen.
     */
    public View view(String idName) {
        Context context = RuntimeEnvironment.getApplication();
        int id = idName.startsWith("android:") ? context.getResources().getIdentifier(idName.substring(8), "id", "android")
                : context.getResources().getIdentifier(idName, "id", "md.msoft.tips");
        Dialog dialog = ShadowDialog.getLatestDialog();
        View found = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
        return found != null ? found : top().findViewById(id);
    }

    public void click(String idName) {
        View view = view(idName);
        if (view == null) {
            throw new IllegalArgumentException("no view " + idName + " on " + screen());
        }
        view.performClick();
        settle();
    }

    /** The device's back key. */
    public void back() {
        top().onBackPressed();
        settle();
    }

    public void type(String idName, String text) {
        ((EditText) view(idName)).setText(text);
        settle();
    }

    /** Types key by key at the end of the field, as a user does (each key passes the field's filters). */
    public void keys(String idName, String text) {
        for (char key : text.toCharArray()) {
            ((EditText) view(idName)).getText().append(key);
        }
        settle();
    }

    /** Pulls the list down with a finger: its refresh listener hears the finished gesture. */
    public void pull(String idName) throws ReflectiveOperationException {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(view(idName))).onRefresh();
        settle();
    }

    public void select(String idName, int position) {
        ((Spinner) view(idName)).setSelection(position);
        settle();
    }

    public String text(String idName) {
        return ((TextView) view(idName)).getText().toString();
    }

    /** The message of the dialog on top, or null when none shows; the dialog is then closed. */
    public String dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        String message = text("android:message");
        dialog.dismiss();
        settle();
        return message;
    }

    /** Delivers a push message as FCM would, and answers the notifications now posted. */
    public List<Notification> push(String title, String body, Map<String, String> data) {
        Robolectric.setupService(FirebaseMessageService.class).onMessageReceived(new RemoteMessage(title, body, data));
        settle();
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** A payer's browser: pays a tip of the amount through the pay link. */
    public static void pay(String payLink, String amount) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(payLink).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("amount=" + amount).getBytes(StandardCharsets.UTF_8));
        }
        if (connection.getResponseCode() != 200) {
            throw new IOException("the pay page answered " + connection.getResponseCode());
        }
        connection.getInputStream().readAllBytes();
    }

    /** What the screen shows: the activity and its title, then each visible text, field and image. */
    public String screen() {
        StringBuilder out = new StringBuilder("[" + top().getClass().getSimpleName() + "]");
        if (top() instanceof AppCompatActivity && ((AppCompatActivity) top()).getSupportActionBar() != null) {
            out.append(" title: ").append(((AppCompatActivity) top()).getSupportActionBar().getTitle());
        }
        describe(top().getWindow().getDecorView(), out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("\n[dialog]");
            describe(dialog.getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    private void describe(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().toString();
            if (view instanceof EditText) {
                shown = "[" + shown + "] (" + text.getHint() + (view.isEnabled() ? ")" : ", disabled)");
            } else if (view instanceof CompoundButton) {
                shown = (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") + shown;
            }
            if (!shown.isEmpty() || !id.isEmpty()) {
                out.append("\n  ").append(id.isEmpty() ? "" : id + ": ").append(shown);
            }
        } else if (view instanceof ImageView && !id.isEmpty() && !id.equals("icon")) {
            out.append("\n  ").append(id).append(": (image)");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Saves a picture of the screen (and of the dialog on top), as PNG. */
    public void picture(File file) throws IOException {
        View screen = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View window = dialog.getWindow().getDecorView();
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            canvas.drawColor(0x80000000);
            canvas.clipRect(0, 0, window.getWidth(), window.getHeight());
            canvas.drawColor(0xFFFFFFFF);
            window.draw(canvas);
        }
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
