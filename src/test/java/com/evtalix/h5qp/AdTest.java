/*
 * Checks that the ad SDK picked by the server config's adSDK value receives the register, pay and
 * page lifecycle reports. Each test starts the app against a patched server folder, drives the
 * page bridge with callPage and reads the SDK's log lines back from ShadowLog. Value 1 reports
 * under the PAP tag; value 2 reports under KS_LOG and carries the OAID fetched from the bound ID
 * service. The last test drives TurboHelper's static state directly, without an activity.
 */
package com.evtalix.h5qp;

import android.content.Context;
import android.content.SharedPreferences;

import com.kwai.monitor.helper.TurboHelper;
import com.kwai.monitor.log.TurboConfig;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.File;
import java.lang.reflect.Field;

import static com.evtalix.h5qp.StartApp.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class AdTest {
    /**
     * Set by each test that serves a folder; stop shuts it down so the manifest's port is free for
     * the next test.
     */
    private HttpServer server;

    @After
    public void stop() {
        // The TurboHelper test never starts a server, so this field can be null.
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Serves a copy of the server folder whose config.json has adSDK set, launches the app and
     * fails the test unless the game page opens within 20 s of real time.
     */
    private BaseWebViewActivity started(int adSDK) throws Exception {
        server = serve(serverWith("adSDK", adSDK));
        BaseWebViewActivity activity = launch();
        assertTrue(loopUntil(() -> gameOpened(activity), 20000));
        return activity;
    }

    /**
     * True if any message logged under tag so far contains text; ShadowLog keeps every line of the
     * test, so lines logged during start-up count as well.
     */
    private boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
    }

    @Test
    public void papReportsRegisterAndPayInYuan() throws Exception {
        BaseWebViewActivity activity = started(1);
        callPage(activity, "usrReg", 1, "[]");
        callPage(activity, "usrPay", 2, "[199]");
        // The condition is always false, so this only pumps the main looper for about 100 ms to
        // let the queued reports run; the result is ignored.
        loopUntil(() -> false, 100);
        assertTrue(logged("PAP", "event=REGISTER, appId=10001, type=0, flag=true"));
        // The page's 199 comes out here as amount=1, while the KS_LOG pay line in the next test
        // carries 1.99 for the same value.
        assertTrue(logged("PAP", "event=ORDER, appId=10001, type=-1, amount=1, flag=true"));
    }

    @Test
    public void kwaiReportsCarryTheFetchedOaid() throws Exception {
        BaseWebViewActivity activity = started(2);
        // The OAID is fetched during start-up from the bound ID service and handed to TurboHelper,
        // so both must hold the same value.
        assertNotNull(activity.oaid);
        assertEquals(activity.oaid, TurboHelper.getInfo("oaid"));
        callPage(activity, "usrReg", 1, "[]");
        callPage(activity, "usrPay", 2, "[199]");
        loopUntil(() -> false, 100);
        assertTrue(logged("KS_LOG", "event=APP_ACTIVE, appId=20001, appChannel=official, oaid=" + activity.oaid));
        assertTrue(TurboHelper.isRegisterSuccess());
        assertTrue(logged("KS_LOG", "event=PAY, appId=20001, appChannel=official, oaid=" + activity.oaid));
        assertTrue(logged("KS_LOG", "amount=1.99"));
        // Pause and then resume must each add their own KS_LOG page event.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        assertTrue(logged("KS_LOG", "event=PAGE_PAUSE"));
        assertTrue(logged("KS_LOG", "event=PAGE_RESUME"));
    }

    @Test
    public void withoutTheIdServiceTheOaidStaysUnset() throws Exception {
        server = serve(new File("stubs/server"));
        // Built directly rather than through launch, so no handler answers the ID service bind and
        // no OAID ever arrives.
        BaseWebViewActivity activity = Robolectric.buildActivity(DynamicBaseWebViewActivity.class).setup().get();
        loopUntil(() -> false, 200);
        assertNull(activity.oaid);
    }

    @Test
    public void turboHelperInfoGlobalIdWaitAndRegisterFlag() throws Exception {
        // TurboHelper keeps its preferences in a static field: open this test's own
        Field sharedPrefs = TurboHelper.class.getDeclaredField("sharedPrefs");
        sharedPrefs.setAccessible(true);
        // Setting the static field to null needs no instance, hence the null target.
        sharedPrefs.set(null, null);
        Context app = RuntimeEnvironment.getApplication();
        TurboHelper.init(TurboConfig.TurboConfigBuilder.create(app).setAppId("7").setAppChannel("wx").build());
        assertEquals("7", TurboHelper.getInfo("appId"));
        assertEquals("wx", TurboHelper.getInfo("appChannel"));
        assertEquals(app.getPackageName(), TurboHelper.getInfo("packageName"));
        assertNull(TurboHelper.getInfo("oaid"));
        // Keys are matched exactly: AppId does not find appId.
        assertNull(TurboHelper.getInfo("AppId"));

        // The first call answers false but stamps the current time in ks_turbo_sdk_pref, which the
        // next lines read back.
        assertFalse(TurboHelper.shouldFetchGlobalId());
        SharedPreferences prefs = app.getSharedPreferences("ks_turbo_sdk_pref", Context.MODE_PRIVATE);
        long stamped = prefs.getLong("ks_register_get_global_id_time", 0);
        assertTrue(stamped > 0);
        assertFalse(TurboHelper.shouldFetchGlobalId());
        // Back-dating the stamp by three days (259,200,000 ms) makes the next call true; that call
        // stamps again, so the one after it is false.
        prefs.edit().putLong("ks_register_get_global_id_time", stamped - 3 * 24 * 60 * 60 * 1000L).apply();
        assertTrue(TurboHelper.shouldFetchGlobalId());
        assertFalse(TurboHelper.shouldFetchGlobalId());
        TurboHelper.setGlobalId("g1");
        assertEquals("g1", TurboHelper.getInfo("globalId"));

        assertFalse(TurboHelper.isRegisterSuccess());
        TurboHelper.markRegisterSuccess();
        assertTrue(TurboHelper.isRegisterSuccess());
    }
}
