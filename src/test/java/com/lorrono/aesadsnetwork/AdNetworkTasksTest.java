/*
 * Runs the ad network's background tasks against a loopback HTTP server that every plain-HTTP
 * request reaches through the JVM proxy properties; the server answers from the `served` map and
 * logs each requested URL in `asked`. `setUp` routes the tasks' executor onto a real thread pool
 * and counts the jobs still running in `pending`. It also clears each task's static running flag
 * and sets the telephony country to US. Each test fills `served`, starts a task and calls
 * `finishTasks`, which waits for `pending` to reach zero and then runs the main looper. The test
 * then checks the listener output or the shared preferences file "AdmobAsyncTask".
 */
package com.lorrono.aesadsnetwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.lorrono.aesadsnetwork.a.AppItem;
import com.lorrono.aesadsnetwork.b.AdmobConfigTask;
import com.lorrono.aesadsnetwork.b.CountryCheckTask;
import com.lorrono.aesadsnetwork.b.NativeAppTask;
import com.lorrono.aesadsnetwork.b.PromoCodeTask;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * The ad network tasks against a local HTTP server that stands, as proxy, for the network's hosts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS")
public class AdNetworkTasksTest {

    /**
     * Keys of `served` must be full absolute URLs, because a request sent through a proxy carries
     * the whole URL as its request URI.
     */
    private static final String NATIVE_APPS = "http://adnetwork.example/cfg/native_apps.txt";
    private static final String PROMO = "http://adnetwork.example/cfg/promote_code.txt";
    private static final String GEO = "http://ip-api.com/json";

    /**
     * Response bodies by absolute URL. The tests write it and the server threads read it, hence
     * the concurrent map.
     */
    private final Map<String, String> served = new ConcurrentHashMap<>();
    private final List<String> asked = new CopyOnWriteArrayList<>();
    /**
     * The number of task jobs submitted and not yet finished; `finishTasks` waits on it.
     */
    private final AtomicInteger pending = new AtomicInteger();
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private HttpServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, which is read back below for the proxy
        // property; backlog 0 means the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String uri = exchange.getRequestURI().toString(); // absolute, as sent to a proxy
            asked.add(uri);
            byte[] body = served.getOrDefault(uri, "").getBytes(StandardCharsets.UTF_8);
            // A URL that is not in `served` gets 404. An empty body is sent with length -1, which
            // tells `HttpServer` there is no body, whereas 0 would mean chunked. A served empty
            // string therefore gives 200 with no body.
            exchange.sendResponseHeaders(served.containsKey(uri) ? 200 : 404, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // These proxy properties apply to http URLs only, which is why all the URLs above are
        // plain http.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));

        // tasks run on real threads; count them to know when the background work is done
        ShadowPausedAsyncTask.overrideExecutor(job -> {
            // The count is raised before the job is queued, so `finishTasks` cannot see zero
            // between submission and start. The `finally` lowers it even when a job throws.
            pending.incrementAndGet();
            pool.execute(() -> {
                try {
                    job.run();
                } finally {
                    pending.decrementAndGet();
                }
            });
        });
        // The static flag would otherwise keep the value a start in an earlier test left in it; a
        // null receiver is how reflection sets a static field.
        for (Class<?> task : new Class<?>[] {AdmobConfigTask.class, CountryCheckTask.class, PromoCodeTask.class}) {
            Field running = task.getDeclaredField("running");
            running.setAccessible(true);
            running.setBoolean(null, false);
        }
        // no SIM, network or locale short-cut: only the geo answer can say VN
        ShadowTelephonyManager telephony = shadowOf(context.getSystemService(TelephonyManager.class));
        telephony.setSimCountryIso("us");
        telephony.setNetworkCountryIso("us");
    }

    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        // Delay 0 stops the server at once. The proxy properties are cleared first so that later
        // code does not route requests to a closed port.
        server.stop(0);
        pool.shutdownNow();
    }

    @Test
    public void nativeAppTaskGivesFirstAppNeitherOwnNorInstalled() throws Exception {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "org.sample.installed";
        shadowOf(context.getPackageManager()).installPackage(installed);
        served.put(NATIVE_APPS, String.join("\n",
                app(1, "Own", context.getPackageName()),
                "not json",
                app(2, "Installed", "org.sample.installed"),
                app(3, "Wanted", "org.sample.wanted"),
                app(4, "Later", "org.sample.later")));
        // Declared as a list rather than a single value so the test can check that the listener
        // fires exactly once.
        List<AppItem> loaded = new ArrayList<>();

        new NativeAppTask(context).setListener(loaded::add).execute();
        finishTasks();

        assertEquals(1, loaded.size());
        AppItem item = loaded.get(0);
        assertEquals("org.sample.wanted", item.id);
        assertEquals("Wanted", item.title);
        assertEquals(3, item.priority);
        assertEquals("http://img.example/org.sample.wanted.png", item.iconUrl);
    }

    @Test
    public void promoCodeTaskStoresOnlyThisAppsCodes() throws Exception {
        // Only the line whose id is this app's package counts. "org.sample.other" has has_code "1"
        // but must not be stored, and the last line's "0" must not clear the flag, because it
        // belongs to another app.
        served.put(PROMO, String.join("\n",
                promo("org.sample.other", "1", "OTHER-P", "OTHER-R"),
                promo(context.getPackageName(), "1", "P1,P2", "R1"),
                promo("org.sample.last", "0", "LAST-P", "LAST-R")));

        PromoCodeTask.start(context);
        finishTasks();

        assertTrue(prefs().getBoolean(PromoCodeTask.CONFIG_PREF_KEY, false));
        // The codes are kept as the raw comma-joined text, not split.
        assertEquals("P1,P2", prefs().getString(PromoCodeTask.PROMOTE_CODES_KEY, null));
        assertEquals("R1", prefs().getString(PromoCodeTask.RECOVERY_CODES_KEY, null));
    }

    @Test
    public void promoCodeTaskClearsFlagWhenAppHasNoCode() throws Exception {
        // `commit` writes synchronously, so the flag is surely true before the task runs. The
        // default of true in the assert below also makes a missing key fail.
        prefs().edit().putBoolean(PromoCodeTask.CONFIG_PREF_KEY, true).commit();
        served.put(PROMO, promo(context.getPackageName(), "0", "", ""));

        PromoCodeTask.start(context);
        finishTasks();

        assertFalse(prefs().getBoolean(PromoCodeTask.CONFIG_PREF_KEY, true));
    }

    @Test
    public void admobConfigStoresSettingsAndGeoAnswerSetsVietnam() throws Exception {
        // Only the geo URL is put in `served`; the admob values below are those the task stores in
        // this setup.
        served.put(GEO, "{\"city\":\"Hanoi\",\"country\":\"Vietnam\",\"countryCode\":\"VN\"}");

        AdmobConfigTask.start(context);
        finishTasks();

        assertEquals(1, prefs().getInt(AdmobConfigTask.ADMOB_ENABLE_KEY, 0));
        assertEquals("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", prefs().getString(AdmobConfigTask.ADMOB_ID_KEY, null));
        assertEquals(2, prefs().getInt(AdmobConfigTask.INT_PLUS_KEY, 0));
        assertEquals(3, prefs().getInt(AdmobConfigTask.INT_RANDOM_KEY, 0));
        assertEquals(1, prefs().getInt(AdmobConfigTask.INT_SMART_KEY, 0));
        // With the SIM and network set to US, `isVietnam` can only be true through this geo
        // answer, so the request must have been made.
        assertTrue(asked.contains(GEO));
        assertTrue(CountryCheckTask.isVietnam(context));
    }

    @Test
    public void geoAnswerOfAnotherCountryLeavesVietnamFalse() throws Exception {
        served.put(GEO, "{\"city\":\"Berlin\",\"country\":\"Germany\",\"countryCode\":\"DE\"}");

        AdmobConfigTask.start(context);
        finishTasks();

        assertTrue(asked.contains(GEO));
        assertFalse(CountryCheckTask.isVietnam(context));
    }

    /** Waits (bounded) for the tasks' background work, then runs what they posted to the main looper. */
    private void finishTasks() throws InterruptedException {
        // Waits at most 10 s by polling every 5 ms. A hung task fails the assert below instead of
        // blocking the run.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (pending.get() > 0 && System.nanoTime() < end) {
            Thread.sleep(5);
        }
        assertEquals("background work still running", 0, pending.get());
        // Runs what the tasks posted to the main thread, such as their completion callbacks, only
        // after the background work has ended.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SharedPreferences prefs() {
        // All four tests read this one preferences file.
        return context.getSharedPreferences("AdmobAsyncTask", Context.MODE_PRIVATE);
    }

    private static String app(int prio, String title, String id) {
        return "{\"prio\":" + prio + ",\"title\":\"" + title + "\",\"id\":\"" + id
                + "\",\"icon_url\":\"http://img.example/" + id + ".png\"}";
    }

    /**
     * `has_code` is written as a quoted string "1" or "0", not as a number, and the title is
     * always "T".
     */
    private static String promo(String id, String hasCode, String promoteCodes, String recoveryCodes) {
        return "{\"id\":\"" + id + "\",\"title\":\"T\",\"has_code\":\"" + hasCode
                + "\",\"promote_codes\":\"" + promoteCodes + "\",\"recovery_codes\":\"" + recoveryCodes + "\"}";
    }
}
