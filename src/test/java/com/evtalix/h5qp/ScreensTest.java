/*
 * Checks the two screens the page opens over the game: InsideWebView, a browser for a link, and
 * LiveVideoWebView, which shows a URL under a draggable button. Each test starts from an opened
 * game page, calls the bridge, takes the intent the game started from its shadow and builds the
 * screen from that intent. LiveVideo is started for a result whose request code is the page's id,
 * and passing that result back to the game answers the page.
 */
package com.evtalix.h5qp;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.mimerex.kdby.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import static com.evtalix.h5qp.StartApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Only compared with the WebView shadow's last loaded URL.
     */
    private static final String URL = "http://127.0.0.1:18080/index.html?live";
    private HttpServer server;
    private BaseWebViewActivity game;

    @Before
    public void start() throws Exception {
        server = serve(new File("stubs/server"));
        game = launch();
        assertTrue(loopUntil(() -> gameOpened(game), 20000));
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void insideWebViewLoadsLinksInPlaceAndCloses() {
        callPage(game, "InsideWebView", 1, "[\"" + URL + "\"]");
        Intent intent = shadowOf(game).getNextStartedActivity();
        InsideWebView inside = Robolectric.buildActivity(InsideWebView.class, intent).setup().get();
        com.tencent.smtt.sdk.WebView web = inside.findViewById(R.id.insidewebview);
        assertEquals(URL, lastUrl(web));
        assertTrue(web.getSettings().getJavaScriptEnabled());
        android.webkit.WebView view = (android.webkit.WebView) web.getView();
        // A link followed inside the page is loaded into the same WebView.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, URL + "&next");
        assertEquals(URL + "&next", lastUrl(web));

        // Keys other than back leave the screen open; back closes it.
        inside.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse(inside.isFinishing());
        inside.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(inside.isFinishing());
        // A second screen from the same intent checks the close button.
        InsideWebView second = Robolectric.buildActivity(InsideWebView.class, intent).setup().get();
        second.findViewById(R.id.imageButton).performClick();
        assertTrue(second.isFinishing());
    }

    private LiveVideoWebView live(int id, String dir) {
        // dir and gp_code travel in the JSON argument; gp_code later comes back as the callback's
        // data.
        callPage(game, "LiveVideo", id, "[{\"url\":\"" + URL + "\",\"dir\":\"" + dir + "\",\"gp_code\":\"g7\"}]");
        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        // The request code is the page's id, which is how the result finds its way back.
        assertEquals(id, started.requestCode);
        return Robolectric.buildActivity(LiveVideoWebView.class, started.intent).setup().get();
    }

    private void touch(LiveVideoWebView live, int action, float x, float y) {
        // A single-pointer event at x, y with no meta state, handed straight to the float-view
        // handler rather than dispatched through the view tree.
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        live.onFloatViewTouch(event);
    }

    @Test
    public void liveVideoDragsItsButtonWithinTheScreenAndATapAnswersThePage() throws Exception {
        LiveVideoWebView live = live(21, "h");
        // dir "h" asks for sensor landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, live.getRequestedOrientation());
        assertEquals(URL, lastUrl(((RelativeLayout) live.findViewById(R.id.livevideowebview)).getChildAt(0)));
        Button button = live.findViewById(R.id.button);
        // The limits the test expects for the button's left and top edges.
        int width = 320 - button.getWidth(), height = 470 - button.getHeight();

        // A drag far past the edges leaves the button at width - 1 and height.
        touch(live, MotionEvent.ACTION_DOWN, 10, 10);
        touch(live, MotionEvent.ACTION_MOVE, 5000, 5000);
        touch(live, MotionEvent.ACTION_MOVE, 5000, 5000);
        assertEquals(width - 1, button.getLeft());
        assertEquals(height, button.getTop());
        // A drag to negative coordinates stops the button at 0, 0.
        touch(live, MotionEvent.ACTION_MOVE, -50, -50);
        assertEquals(0, button.getLeft());
        assertEquals(0, button.getTop());
        // Releasing after a drag leaves the screen open.
        touch(live, MotionEvent.ACTION_UP, -50, -50);
        assertFalse(live.isFinishing());

        touch(live, MotionEvent.ACTION_DOWN, 10, 10);
        // A move of 3 by 2 pixels and a release count as a tap, which finishes the screen with
        // result code 999.
        touch(live, MotionEvent.ACTION_MOVE, 13, 12);
        touch(live, MotionEvent.ACTION_UP, 13, 12);
        assertTrue(live.isFinishing());
        assertEquals(999, shadowOf(live).getResultCode());
        // The result is delivered by hand, and the game answers id 21 with g7.
        game.onActivityResult(21, shadowOf(live).getResultCode(), shadowOf(live).getResultIntent());
        assertTrue(jsRun().contains("nativeCallback(21,0,\"\",\"g7\");"));

        LiveVideoWebView back = live(22, "v");
        // Back also finishes with result code 999.
        back.onBackPressed();
        assertEquals(999, shadowOf(back).getResultCode());
    }
}
