/*
 * Hosts one runner test and the helpers the test classes import statically. The usual order is
 * serverWith or setMeta, then serve, then launch, then loopUntil with gameOpened, then callPage
 * and reads of jsRun or lastUrl. serve must run before launch because the activity fetches its
 * config from that port while the looper runs. Page loads are read from Robolectric's WebView
 * shadow, and the JS the app ran from ShadowLog lines tagged h5qp.
 */
package com.evtalix.h5qp;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import oaid.aidl.huawei.identifier.HuaweiIdService;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start here (README): serves the stand-in update server's folder, stubs/server, on the
 * port that the manifest's appinfo.updateurl names, registers the stand-in ID service, launches
 * DynamicBaseWebViewActivity under Robolectric and drives its main looper until the game page
 * opens, printing each page load and each JS the app runs. Run: mvn -B test -Dtest=StartApp
 * The tests reuse its server and looper helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        HttpServer server = serve(new File("stubs/server"));
        try {
            BaseWebViewActivity activity = launch();
            // Allows up to 60 s of real time, longer than the tests' 20 s.
            boolean opened = loopUntil(() -> gameOpened(activity), 60000);
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("h5qp")) {
                System.out.println(item.msg);
            }
            System.out.println(opened ? "game page opened" : "game page not opened");
        } finally {
            // Stops the server even when a step throws, so the port is freed.
            server.stop(0);
        }
    }

    /** Serves folder's files on this machine at the manifest's update URL port. */
    static HttpServer serve(File folder) throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // The update URLs are separated by ';'; only the first one's port is used.
        String urls = pm.getApplicationInfo("com.mimerex.kdby", PackageManager.GET_META_DATA).metaData.getString("appinfo.updateurl");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(urls.split(";")[0]).getPort()), 0);
        server.createContext("/", exchange -> {
            // The request path is resolved under folder, e.g. /config.json becomes
            // folder/config.json.
            File file = new File(folder, exchange.getRequestURI().getPath());
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            // A length of -1 sends no body, used both for 404 and for an empty file.
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** Registers the stand-in ID service and builds the launcher activity as the manifest starts it. */
    static BaseWebViewActivity launch() {
        Intent bind = new Intent("com.uodis.opendevice.OPENIDS_SERVICE").setPackage("com.huawei.hwid");
        // Any bind to the ID service intent connects to an in-process HuaweiIdService, with no
        // component name.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind, null, new HuaweiIdService());
        return Robolectric.buildActivity(DynamicBaseWebViewActivity.class).setup().get();
    }

    /** Runs the main looper, its clock moving, until done holds or millis of real time pass. */
    static boolean loopUntil(BooleanSupplier done, long millis) throws InterruptedException {
        // The deadline is in real milliseconds, not looper time.
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // Each round moves the looper clock 50 ms and then sleeps 10 ms of real time so that
            // background threads can post their work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        return true;
    }

    static String lastUrl(BaseWebViewActivity activity) {
        return lastUrl(activity.webView);
    }

    /** The last URL an X5 WebView loaded; here it runs on the system WebView. */
    static String lastUrl(View x5) {
        return shadowOf((android.webkit.WebView) ((com.tencent.smtt.sdk.WebView) x5).getView()).getLastLoadedUrl();
    }

    static boolean gameOpened(BaseWebViewActivity activity) {
        String url = lastUrl(activity);
        return url != null && !url.contains("android_asset");
    }

    /** A copy of stubs/server whose config.json has the given key, value pairs put in. */
    static File serverWith(Object... changes) throws Exception {
        File folder = Files.createTempDirectory("server").toFile();
        // Copies each entry at the folder's top level.
        for (File file : new File("stubs/server").listFiles()) {
            Files.copy(file.toPath(), new File(folder, file.getName()).toPath());
        }
        JSONObject config = JSON.parseObject(new String(Files.readAllBytes(new File(folder, "config.json").toPath()), "UTF-8"));
        // Arguments come in key, value pairs, e.g. ("downloadApp", true, "appUrl", url) puts two
        // keys; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < changes.length; i += 2) {
            config.put((String) changes[i], changes[i + 1]);
        }
        Files.write(new File(folder, "config.json").toPath(), config.toJSONString().getBytes("UTF-8"));
        return folder;
    }

    /** Sets (a Boolean or String) or with null removes a manifest meta-data value for the activities launched after it. */
    static void setMeta(String name, Object value) throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        Bundle meta = shadowOf(pm).getInternalMutablePackageInfo("com.mimerex.kdby").applicationInfo.metaData;
        // Removing first means null only deletes, and a value of the other type does not linger.
        meta.remove(name);
        if (value instanceof Boolean) {
            meta.putBoolean(name, (Boolean) value);
        } else if (value != null) {
            // Any other type fails this cast.
            meta.putString(name, (String) value);
        }
    }

    /** The page's call through the bridge that the activity added. */
    static void callPage(BaseWebViewActivity activity, String func, int id, String args) {
        // The object the activity registered under NativeBridge, called as the page's JS would
        // call it; id comes back as the first argument of nativeCallback.
        BaseWebViewActivity.JsBridge bridge = (BaseWebViewActivity.JsBridge)
                shadowOf((android.webkit.WebView) activity.webView.getView()).getJavascriptInterface("NativeBridge");
        bridge.callNative(func, id, args);
    }

    /** Every JS the app has run in its page so far. */
    static List<String> jsRun() {
        List<String> js = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("h5qp")) {
            if (item.msg.startsWith("js: ")) {
                // Drops the four-character "js: " prefix.
                js.add(item.msg.substring(4));
            }
        }
        return js;
    }
}
