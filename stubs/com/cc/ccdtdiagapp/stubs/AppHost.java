package com.cc.ccdtdiagapp.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.cc.ccdtdiagapp.R;
import com.cc.ccdtdiagapp.datamanager.bluetooth.CCDTBluetoothManager;
import com.cc.ccdtdiagapp.ui.HomePage;
import com.cc.ccdtdiagapp.ui.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The host's part of starting the app under Robolectric, for the start and the job tests.
 * Robolectric creates the Application from the manifest but only records the activities and
 * services the app starts; this class starts them as Android would (the new activity resumes,
 * the one below pauses and stops, a finishing one is destroyed and the one below resumes; one
 * service instance per class gets every start intent) and nothing more. It keeps the app's crash
 * handler (which ends the process) from ending the run, and reports the network as down. A new
 * AppHost closes the last one and gives the app the statics of a new process, as a new run has.
 */
public class AppHost {
    /** What MainActivity asks for, on every API level. */
    public static final String[] PERMISSIONS = {
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
    };

    /**
     * An activity the host started, with where it is in its lifecycle.
     */
    private static class Screen {
        final ActivityController<? extends Activity> controller;
        boolean resumed;
        boolean stopped;

        Screen(ActivityController<? extends Activity> controller) {
            this.controller = controller;
        }
    }

    private final Application app;
    private final ShadowApplication shadowApp;
    private final List<Screen> screens = new ArrayList<>();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;
    /** The host of the last run, closed when the next one starts. */
    private static AppHost last;
    /** The app's static fields with the values of a new process. */
    private static Map<Field, Object> pristine;
    private Activity printed;
    private CharSequence toastPrinted;
    /** The intents for other apps (share sheet, settings, store), in the order the app sent them. */
    public final List<Intent> external = new ArrayList<>();
    /** Print each screen when it comes to the top. */
    public boolean printScreens;

    public AppHost() {
        if (last != null) {
            last.close();
        }
        last = this;
        resetStatics();
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            System.err.println("Uncaught exception in thread " + thread.getName() + ":");
            e.printStackTrace();
        });
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setDefaultNetworkActive(false);
        shadowOf(connectivity).setActiveNetworkInfo(null);
    }

    public Application app() {
        return app;
    }

    /**
     * Ends the run as the end of the app's process would, so nothing of it reaches the next one:
     * drops the Bluetooth link (its listeners first, so no late event reaches the app), then
     * destroys the activities top down and the services, and ends all file watching (see
     * HostFileObserver). A new AppHost calls it for the last one.
     */
    public void close() {
        CCDTBluetoothManager link = CCDTBluetoothManager.getCCDTBluetoothManager(app);
        link.setBluetoothConnectionListener(null);
        link.setOnDataReceivedListener(null);
        link.disconnect();
        for (int i = screens.size() - 1; i >= 0; i--) {
            Screen s = screens.remove(i);
            try {
                if (s.resumed) {
                    s.controller.pause();
                }
                if (!s.stopped) {
                    s.controller.stop();
                }
                s.controller.destroy();
            } catch (RuntimeException e) {
                System.err.println("close: " + e);
            }
        }
        for (ServiceController<? extends Service> c : services.values()) {
            c.destroy();
        }
        services.clear();
        try {
            HostFileObserver.closeAll();
        } catch (Exception e) {
            System.err.println("close: " + e);
        }
        if (last == this) {
            last = null;
        }
    }

    /**
     * Gives the app the statics of a new process: the first time, every class of the app is
     * loaded and its static fields noted (a copy of cloneable values); afterwards they are set
     * back, as are the LocalBroadcastManager and the FileProvider's roots. The Application's own
     * context is left alone.
     */
    private static void resetStatics() {
        try {
            if (pristine == null) {
                pristine = new HashMap<>();
                ClassLoader loader = AppHost.class.getClassLoader();
                File root = new File(loader.getResource("com/cc/ccdtdiagapp/CCDTDiagApp.class").toURI()).getParentFile();
                Path base = root.toPath().getParent().getParent().getParent();
                List<Path> files;
                try (Stream<Path> walk = Files.walk(root.toPath())) {
                    files = walk.filter(f -> f.toString().endsWith(".class")).collect(Collectors.toList());
                }
                for (Path f : files) {
                    String name = base.relativize(f).toString().replace(File.separatorChar, '.').replaceAll("\\.class$", "");
                    try {
                        for (Field field : Class.forName(name, true, loader).getDeclaredFields()) {
                            int m = field.getModifiers();
                            if (Modifier.isStatic(m) && !Modifier.isFinal(m) && !name.equals(CCDTDiagApp.class.getName())) {
                                field.setAccessible(true);
                                pristine.put(field, copy(field.get(null)));
                            }
                        }
                    } catch (Throwable e) {
                        // Not loadable here: nothing to note.
                    }
                }
            } else {
                for (Map.Entry<Field, Object> e : pristine.entrySet()) {
                    e.getKey().set(null, copy(e.getValue()));
                }
            }
            Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcasts.setAccessible(true);
            broadcasts.set(null, null);
            // The FileProvider keeps the roots (under the last run's files folder) it first read.
            Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A copy of an array or of a value with a public clone(), else the value itself. */
    private static Object copy(Object value) {
        try {
            if (value != null && value.getClass().isArray()) {
                Object c = Array.newInstance(value.getClass().getComponentType(), Array.getLength(value));
                System.arraycopy(value, 0, c, 0, Array.getLength(value));
                return c;
            }
            if (value instanceof Cloneable) {
                return value.getClass().getMethod("clone").invoke(value);
            }
        } catch (ReflectiveOperationException e) {
            // Not copyable: the value itself.
        }
        return value;
    }

    public void grantPermissions() {
        shadowApp.grantPermissions(PERMISSIONS);
    }

    /**
     * Answers the permission request the current activity made last, as the user would in the
     * system dialog: one answer per permission asked for, the last answer standing for the rest.
     */
    public void answerPermissions(boolean... grants) {
        ShadowActivity.PermissionsRequest request = shadowOf(current()).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            boolean grant = grants[Math.min(i, grants.length - 1)];
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            if (grant) {
                shadowApp.grantPermissions(request.requestedPermissions[i]);
            } else {
                shadowApp.denyPermissions(request.requestedPermissions[i]);
            }
        }
        current().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        pump();
    }

    /** Launches the app: MainActivity, then whatever it asks for. */
    public Activity startMain() {
        Intent launch = new Intent(app, MainActivity.class);
        launch.setAction(Intent.ACTION_MAIN);
        launch.addCategory(Intent.CATEGORY_LAUNCHER);
        startActivity(launch);
        pump();
        return current();
    }

    /**
     * Starts the app with the permissions granted, picks the paired stand-in on the connect
     * screen, and waits until the home page's header shows the serial and version line of the
     * live session's VersionsID reply.
     */
    public boolean startToHomePage() {
        grantPermissions();
        startMain();
        if (!pumpUntil(() -> find(DongleStandIn.NAME) != null, 10000)) {
            return false;
        }
        click(DongleStandIn.NAME);
        return pumpUntil(() -> {
            Activity a = current();
            TextView serial = a instanceof HomePage ? a.findViewById(R.id.serialno) : null;
            return serial != null && serial.isShown() && serial.getText().length() > 0;
        }, 30000);
    }

    /** The activity on top, or null. */
    public Activity current() {
        return screens.isEmpty() ? null : screens.get(screens.size() - 1).controller.get();
    }

    /** The service instance of this class, once started. */
    public <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> c = services.get(cls);
        return c == null ? null : cls.cast(c.get());
    }

    /**
     * Runs the main looper and does what the app asked the host for, until nothing is left.
     */
    public void pump() {
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            boolean acted = false;
            for (Intent i; (i = shadowApp.getNextStartedService()) != null; acted = true) {
                startService(i);
            }
            for (Intent i; (i = shadowApp.getNextStartedActivity()) != null; acted = true) {
                startActivity(i);
            }
            acted |= finishFinishing();
            if (printScreens && current() != printed) {
                printScreen();
            }
            if (!acted) {
                return;
            }
        }
    }

    /**
     * Pumps until the condition holds (true) or the time is up (false); the app's and the
     * stand-in's threads run meanwhile.
     */
    public boolean pumpUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            pump();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Presses Back on the current activity. */
    public void pressBack() {
        current().onBackPressed();
        pump();
    }

    /** The user leaves the app (Home) and comes back: the top activity stops, then resumes. */
    public void leaveAndReturn() {
        Screen s = screens.get(screens.size() - 1);
        s.controller.pause().stop();
        s.controller.restart().resume();
        pump();
    }

    /** Clicks the view with this id on the current screen (or its dialogs). */
    public boolean click(int id) {
        for (View root : roots()) {
            View v = root.findViewById(id);
            if (v != null && v.isShown()) {
                v.performClick();
                pump();
                return true;
            }
        }
        return false;
    }

    /**
     * Clicks the shown text: its list row, or the nearest view that listens for clicks or is
     * clickable.
     */
    public boolean click(String text) {
        View v = find(text);
        if (v == null) {
            return false;
        }
        View target = v;
        for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
            if (c.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) c.getParent();
                int position = list.getPositionForView(c);
                list.performItemClick(c, position, list.getItemIdAtPosition(position));
                pump();
                return true;
            }
            // A clickable view without listeners (a tab) handles the click itself.
            if (c.hasOnClickListeners() || c.isClickable()) {
                target = c;
                break;
            }
        }
        target.performClick();
        pump();
        return true;
    }

    /** The shown TextView (or Button) whose text contains this, or null. */
    public TextView find(String text) {
        for (View root : roots()) {
            TextView t = find(root, text);
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    private TextView find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView t = find(g.getChildAt(i), text);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /**
     * Prints what the current screen shows: the activity and its title, the visible texts
     * ([button]s marked), list rows on one line each, then any dialog, and a new toast.
     */
    public void printScreen() {
        Activity a = current();
        printed = a;
        if (a == null) {
            System.out.println("== (no screen) ==");
            return;
        }
        System.out.println("== " + a.getClass().getSimpleName() + ": " + a.getTitle() + " ==");
        for (View root : roots()) {
            List<String> lines = new ArrayList<>();
            texts(root, lines);
            String indent = root == a.getWindow().getDecorView() ? "   " : "   [dialog] ";
            for (String line : lines) {
                System.out.println(indent + line);
            }
        }
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(toastPrinted)) {
            System.out.println("   (toast) " + toast);
            toastPrinted = toast;
        }
    }

    private void texts(View v, List<String> lines) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            String t = ((TextView) v).getText().toString().replaceAll("\\s+", " ").trim();
            if (!t.isEmpty()) {
                boolean button = v instanceof Button;
                lines.add((button ? "[" + t + "]" : t) + (v.isEnabled() ? "" : " (disabled)"));
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            boolean list = g instanceof AdapterView || g instanceof RecyclerView;
            for (int i = 0; i < g.getChildCount(); i++) {
                if (list) {
                    List<String> row = new ArrayList<>();
                    texts(g.getChildAt(i), row);
                    if (!row.isEmpty()) {
                        lines.add("row: " + String.join(" | ", row));
                    }
                } else {
                    texts(g.getChildAt(i), lines);
                }
            }
        }
    }

    /** The windows of the current activity: its own first, then its dialogs. */
    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        Activity a = current();
        if (a == null) {
            return roots;
        }
        roots.add(a.getWindow().getDecorView());
        for (View v : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (v != a.getWindow().getDecorView() && v.isShown() && activityOf(v.getContext()) == a) {
                roots.add(v);
            }
        }
        return roots;
    }

    private static Activity activityOf(Context c) {
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) {
                return (Activity) c;
            }
            c = ((ContextWrapper) c).getBaseContext();
        }
        return null;
    }

    // ------------------------------------------------------------------------- the host's part

    /**
     * Starts an activity of the app: the one on top pauses, the new one is created and resumed,
     * then the old one stops. Intents for other apps (settings, store) are not the host's part.
     */
    private void startActivity(Intent intent) {
        if (intent.getComponent() == null || !app.getPackageName().equals(intent.getComponent().getPackageName())) {
            System.out.println("   (not started here: " + intent + ")");
            external.add(intent);
            return;
        }
        Class<? extends Activity> cls = classOf(intent).asSubclass(Activity.class);
        Screen previous = screens.isEmpty() ? null : screens.get(screens.size() - 1);
        if (previous != null && previous.resumed) {
            previous.controller.pause();
            previous.resumed = false;
        }
        Screen next = new Screen(Robolectric.buildActivity(cls, intent));
        screens.add(next);
        next.controller.setup();
        next.resumed = true;
        if (printScreens) {
            shadowOf(Looper.getMainLooper()).idle();
            printScreen();
        }
        if (previous != null && !previous.stopped) {
            previous.controller.stop();
            previous.stopped = true;
        }
    }

    /**
     * Destroys the activities that called finish(); when the top one goes, the one below resumes.
     */
    private boolean finishFinishing() {
        boolean acted = false;
        for (Screen s : new ArrayList<>(screens)) {
            if (!s.controller.get().isFinishing()) {
                continue;
            }
            boolean top = s == screens.get(screens.size() - 1);
            if (s.resumed) {
                s.controller.pause();
                s.resumed = false;
            }
            screens.remove(s);
            if (top && !screens.isEmpty()) {
                Screen below = screens.get(screens.size() - 1);
                if (below.stopped) {
                    below.controller.restart();
                    below.stopped = false;
                }
                below.controller.resume();
                below.resumed = true;
            }
            if (!s.stopped) {
                s.controller.stop();
                s.stopped = true;
            }
            s.controller.destroy();
            acted = true;
        }
        return acted;
    }

    /**
     * Delivers a start intent to the one instance of its service, creating it the first time.
     */
    private void startService(Intent intent) {
        Class<? extends Service> cls = classOf(intent).asSubclass(Service.class);
        ServiceController<? extends Service> c = services.get(cls);
        if (c == null) {
            c = Robolectric.buildService(cls, intent).create();
            services.put(cls, c);
        }
        c.get().onStartCommand(intent, 0, ++startId);
    }

    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
