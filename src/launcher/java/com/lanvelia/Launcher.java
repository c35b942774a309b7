/*
 * The app's start here: it runs under Robolectric, the app's host, and plays the parts that are
 * not the app's own: the page's script, React Native's script side, Play services' geofencing, the
 * user who answers a prompt, and a device with an enabled eUICC (stubs/standin). It starts the eSIM
 * web activity with the launch extras given (-Dextras="key=value ..."), then carries out the file
 * named by -Dcalls, one call a line (see README), printing each javascript: string that reaches
 * the WebView, each returned value, and what the app shows or posts.
 */
package com.lanvelia;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Toast;

import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.google.android.gms.location.Geofence;
import com.google.gson.Gson;
import com.lanvelia.rncallback.GeoFenceBroadcastReceiver;
import com.lanvelia.rncallback.MyReactPackage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.Delayed;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.ApnProviderStandIn;
import standin.EuiccStandIn;
import unnamed.EsimWebActivity;
import unnamed.ExecutorProvider;
import unnamed.PermissionResultHandler;
import unnamed.ResolutionStarter;

import static org.robolectric.Shadows.shadowOf;

/**
 * A single Robolectric test drives the whole run, with PrintingWebView installed as the WebView's
 * shadow. Each line of the calls file first goes to host, which plays the user, the device or Play
 * services. Any other line goes to call, which invokes a method on the page's bridge or on the
 * React module. After each line, settle lets the threads finish their work and report prints what
 * changed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Launcher.PrintingWebView.class)
public class Launcher {
    /** The WebView as the page sees it: every script the app evaluates is printed. */
    @Implements(WebView.class)
    public static class PrintingWebView extends ShadowWebView {
        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
            // The superclass runs first so the shadow still records the script and its callback;
            // the print comes after.
            super.evaluateJavascript(script, resultCallback);
            System.out.println("  " + script);
        }
    }

    /**
     * Robolectric builds the manifest's application, so its onCreate has already added the app's
     * bus listener.
     */
    private final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
    /**
     * The helper activity that waits for an answer. report sets it when the app starts
     * PermissionResultHandler or ResolutionStarter; grant, deny and resolve use it and then clear
     * it.
     */
    private Activity prompt;
    /**
     * The last status line printed; report prints a new one only when it differs from this.
     */
    private String state = "";

    @Test
    public void run() throws Exception {
        EuiccStandIn.install(app);
        ApnProviderStandIn.install();
        // A browser takes web links and the system shows permission prompts; what nothing takes fails, as on a device.
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addDataScheme("http");
        web.addDataScheme("https");
        web.addCategory(Intent.CATEGORY_BROWSABLE);
        IntentFilter prompt = new IntentFilter("android.content.pm.action.REQUEST_PERMISSIONS");
        for (IntentFilter filter : new IntentFilter[]{web, prompt}) {
            ComponentName taker = new ComponentName(filter == web ? "com.android.browser" : "org.robolectric.permissioncontroller", "Taker");
            // Implicit activity intents carry CATEGORY_DEFAULT when they resolve, so each filter
            // needs it to match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(taker);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(taker, filter);
        }
        shadowOf(app).checkActivities(true);
        // A fixed ANDROID_ID makes DeviceInfoUtil.udid give the same value on every run.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2b0c9d81e4a7b3");
        Intent launch = new Intent(app, EsimWebActivity.class);
        // Words split at the first '=', so "a=b=c" puts key "a" with value "b=c". Words without
        // '=' are skipped, and an empty property yields no extras. Every value is a String.
        for (String extra : System.getProperty("extras", "").trim().split("\\s+")) {
            if (extra.contains("=")) {
                launch.putExtra(extra.substring(0, extra.indexOf('=')), extra.substring(extra.indexOf('=') + 1));
            }
        }
        Activity activity = Robolectric.buildActivity(EsimWebActivity.class, launch).setup().get();
        // The WebView is taken as the first child of the content view.
        WebView webView = (WebView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The object the activity registered under "Android"; lines without the "AppDelegate."
        // prefix call its methods.
        Object page = shadowOf(webView).getJavascriptInterface("Android");
        System.out.println("page: " + shadowOf(webView).getLastLoadedUrl());
        // React Native's side: the module named "AppDelegate" from the app's packages, on this activity.
        ReactApplicationContext reactContext = new ReactApplicationContext(app);
        reactContext.onHostResume(activity);
        // getPackages is protected on ReactNativeHost, so reflection opens it to reach the app's
        // package list.
        Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
        getPackages.setAccessible(true);
        Object appDelegate = null;
        for (Object reactPackage : (List<?>) getPackages.invoke(app.getReactNativeHost())) {
            if (reactPackage instanceof MyReactPackage) {
                for (NativeModule module : ((ReactPackage) reactPackage).createNativeModules(reactContext)) {
                    // If several modules are named "AppDelegate", the last one found is kept.
                    appDelegate = module.getName().equals("AppDelegate") ? module : appDelegate;
                }
            }
        }
        // This listener is added after the app's own, and the set keeps insertion order, so it
        // prints each record after the app has handled it. The output is the record's class name
        // followed by its fields as JSON.
        com.lanvelia.c.b.a().b(record -> System.out.println("  bus: " + record.getClass().getSimpleName() + new Gson().toJson(record)));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            List<String> words = new ArrayList<>();
            // A quoted word may hold spaces and may be empty. For example, setUser "Ann Lee" 5
            // gives [setUser, Ann Lee, 5].
            Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(line);
            while (m.find()) {
                words.add(m.group(1) != null ? m.group(1) : m.group(2));
            }
            // Blank lines are skipped, and so is any line whose first word starts with "#", quoted
            // or not.
            if (words.isEmpty() || words.get(0).startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            String name = words.get(0);
            List<String> args = words.subList(1, words.size());
            if (!host(name, args)) {
                boolean script = name.startsWith("AppDelegate.");
                Object target = script ? appDelegate : page;
                // "AppDelegate." is 12 characters long, so "AppDelegate.getEid" calls getEid on
                // the module.
                Object value = call(target, script ? name.substring(12) : name, args);
                // A void method returns null, so nothing is printed for it.
                if (value != null) {
                    System.out.println("  = " + value);
                }
            }
            // Between lines only work that is already due is waited for. The final settle(true)
            // also waits out delayed tasks, so pending timeouts fire before the last report.
            settle(false);
            report(activity);
        }
        settle(true);
        report(activity);
    }

    /** The lines that play the user, the device and Play services; false for a call. */
    private boolean host(String name, List<String> args) throws Exception {
        // An answer with no prompt waiting uses up the line and never reaches call.
        if (prompt == null && Arrays.asList("grant", "deny", "resolve").contains(name)) {
            System.out.println("  no prompt is waiting");
            return true;
        }
        switch (name) {
            case "grant":
            case "deny": {
                ShadowActivity.PermissionsRequest request = shadowOf(prompt).getLastRequestedPermission();
                // The results start as zeros, which is PERMISSION_GRANTED. grant therefore only
                // has to grant the permissions in the shadow app, while deny overwrites every
                // entry.
                int[] results = new int[request.requestedPermissions.length];
                if (name.equals("grant")) {
                    shadowOf(app).grantPermissions(request.requestedPermissions);
                } else {
                    Arrays.fill(results, PackageManager.PERMISSION_DENIED);
                }
                // The answer goes to the helper activity with the request's own code, as the
                // system would deliver it.
                prompt.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                prompt = null;
                return true;
            }
            case "resolve":
                // Only "ok" counts as accepting; any other word cancels.
                EuiccStandIn.resolve(prompt, args.get(0).equals("ok"));
                prompt = null;
                return true;
            case "unsupported":
                shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.telephony.euicc", false);
                return true;
            case "cardId":
                EuiccStandIn.setCardId(Integer.parseInt(args.get(0)));
                return true;
            case "offline":
                // With no active network info, the device looks offline.
                shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
                return true;
            case "profile":
                // Only "enabled" enables the new profile. The subscription id it was given is
                // printed so later lines can use it.
                System.out.println("  subId " + EuiccStandIn.addProfile(args.get(0), args.get(1).equals("enabled")));
                return true;
            case "wait":
                // The argument is in seconds. This is a real sleep, so the SDK's threads keep
                // running meanwhile.
                Thread.sleep(Long.parseLong(args.get(0)) * 1000);
                return true;
            case "defaultData":
                ShadowSubscriptionManager.setDefaultDataSubscriptionId(Integer.parseInt(args.get(0)));
                return true;
            case "fail":
                if (args.get(0).equals("resolvable")) {
                    EuiccStandIn.failNextResolvable();
                } else {
                    // The two numbers are required; a third and fourth word are passed on when
                    // present, and null otherwise.
                    EuiccStandIn.failNext(Integer.parseInt(args.get(0)), Integer.parseInt(args.get(1)),
                            args.size() > 2 ? args.get(2) : null, args.size() > 3 ? args.get(3) : null);
                }
                return true;
            case "apn": {
                // Reads the preferred APN of one subscription and prints the first row's name and
                // _id, or "none" when there is no row.
                Cursor cursor = app.getContentResolver().query(Uri.parse("content://telephony/carriers/preferapn/subId/" + args.get(0)),
                        null, null, null, null);
                System.out.println("  preferred APN: " + (cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex("name")) + " #"
                        + cursor.getInt(cursor.getColumnIndex("_id")) : "none"));
                cursor.close();
                return true;
            }
            case "geofence": {
                // Three forms are accepted: "error CODE", "TYPE - ids...", or "TYPE lat lon
                // ids...". The "-" sends no location, and the fence ids start after it.
                boolean located = !args.get(0).equals("error") && !args.get(1).equals("-");
                Location location = located ? new Location("fused") : null;
                if (located) {
                    location.setLatitude(Double.parseDouble(args.get(1)));
                    location.setLongitude(Double.parseDouble(args.get(2)));
                }
                // Transitions are ENTER 1, EXIT 2 and DWELL 4; the "" entry keeps DWELL at index 3
                // so it maps to 4. An unknown word gives 0. For example, "geofence ENTER 47.5 19.0
                // home" sends transition 1 with that location and the fence "home".
                app.sendBroadcast(args.get(0).equals("error") ? geofence(Integer.parseInt(args.get(1)), 0, null)
                        : geofence(-1, Arrays.asList("ENTER", "EXIT", "", "DWELL").indexOf(args.get(0)) + 1, location,
                        args.subList(located ? 3 : 2, args.size()).toArray(new String[0])));
                return true;
            }
            default:
                return false;
        }
    }

    /** Play services' geofence broadcast to the app's receiver: an error code (-1 for none), or a transition with its fences. */
    public static Intent geofence(int errorCode, int transition, Location location, String... fenceIds) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GeoFenceBroadcastReceiver.class)
                .putExtra("gms_error_code", errorCode)
                .putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.triggering_location", location);
        // Each fence is parceled and marshalled to bytes, and the list goes into the intent as an
        // ArrayList of byte arrays. Every fence is the same circle of radius 100 at 0,0, never
        // expiring, with transition types 3, which is enter plus exit. Only the request id
        // differs.
        ArrayList<byte[]> fences = new ArrayList<>();
        for (String id : fenceIds) {
            Parcel parcel = Parcel.obtain();
            ((Parcelable) new Geofence.Builder().setRequestId(id).setCircularRegion(0, 0, 100)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(3).build()).writeToParcel(parcel, 0);
            fences.add(parcel.marshall());
            // marshall has already returned the bytes, so the parcel can go back to the pool.
            parcel.recycle();
        }
        return intent.putExtra("com.google.android.location.intent.extra.geofence_list", fences);
    }

    /** Calls the method of this name and argument count, the arguments read as its types take them. */
    private static Object call(Object target, String name, List<String> args) throws Exception {
        // The first public method, inherited ones included, whose name and parameter count match
        // is used. Overloads with the same count are not told apart.
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.size()) {
                Object[] values = new Object[args.size()];
                for (int i = 0; i < values.length; i++) {
                    Class<?> type = method.getParameterTypes()[i];
                    String arg = args.get(i);
                    // int and boolean parameters are parsed, and any word other than "true" reads
                    // as false. A Callback parameter gets a lambda that prints what it is called
                    // with. Any other parameter takes the word itself, or null for the word
                    // "null".
                    values[i] = type == int.class ? Integer.valueOf(arg) : type == boolean.class ? Boolean.valueOf(arg)
                            : type == Callback.class ? (Callback) result -> System.out.println("  callback" + Arrays.toString(result))
                            : arg.equals("null") ? null : arg;
                }
                return method.invoke(target, values);
            }
        }
        throw new IllegalArgumentException("no call " + name + " with " + args.size() + " arguments");
    }

    /**
     * Lets the main looper and the SDK's threads run until all are idle; with delayed, also until
     * the scheduler has no task left for later.
     */
    public static void settle(boolean delayed) throws InterruptedException {
        ExecutorProvider threads = ExecutorProvider.getInstance();
        ThreadPoolExecutor executor = (ThreadPoolExecutor) threads.executor;
        ScheduledThreadPoolExecutor scheduler = (ScheduledThreadPoolExecutor) threads.scheduler;
        // The loop ends only after three quiet passes in a row, 20 ms apart, because one quiet
        // look can fall between a task ending and the next one being posted.
        for (int quiet = 0; quiet < 3; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            // an empty worker queue may still be running its last message: wait for that to end
            CountDownLatch workerDone = new CountDownLatch(1);
            threads.handler.post(workerDone::countDown);
            // The handler runs messages in order, so the latch opens only after every earlier
            // message has finished.
            workerDone.await();
            // Busy means a pool thread is active, a scheduled task is due (or any task at all when
            // delayed is set), or the worker queue still holds messages.
            boolean busy = executor.getActiveCount() > 0 || scheduler.getActiveCount() > 0
                    || scheduler.getQueue().stream().anyMatch(task -> delayed || ((Delayed) task).getDelay(TimeUnit.MILLISECONDS) <= 0)
                    || !threads.handler.getLooper().getQueue().isIdle();
            quiet = busy ? 0 : quiet + 1;
        }
    }

    /** Prints what the app showed or started, and the screenshot flag and the stored user info when they change. */
    private void report(Activity activity) {
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null) {
            // Only the latest toast is printed. The reset keeps it from printing again after the
            // next line.
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
        // Every activity started since the last report is taken off the queue.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(started.getAction())) {
                continue; // the system's prompt, answered by grant or deny
            }
            String component = started.getComponent() == null ? "" : started.getComponent().getClassName();
            Class<? extends Activity> helper = component.equals(PermissionResultHandler.class.getName()) ? PermissionResultHandler.class
                    : component.equals(ResolutionStarter.class.getName()) ? ResolutionStarter.class : null;
            System.out.println("  started: " + started + (helper == null ? "" : " (answer with grant/deny or resolve ok/cancel)"));
            if (helper != null) {
                // The helper is built as a real activity from the started intent, so it reads its
                // extras and can later receive the answer. A second helper started in the same
                // step replaces the first.
                prompt = Robolectric.buildActivity(helper, started).setup().get();
            }
        }
        // Combines the finishing flag, FLAG_SECURE and the whole user_info store into one line, so
        // any change among the three prints it.
        String now = "finishing " + activity.isFinishing() + ", FLAG_SECURE " + ((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0)
                + ", user_info " + app.getSharedPreferences("user_info", 0).getAll();
        if (!now.equals(state)) {
            System.out.println("  " + now);
            state = now;
        }
    }
}
