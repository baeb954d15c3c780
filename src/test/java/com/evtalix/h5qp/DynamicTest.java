/*
 * Checks the dynamic mode, where section.txt on the server lists sections and files tagged with a
 * section in filelist.tdf are fetched only when the page calls DownloadGame for that section. Each
 * test turns appinfo.dynamic on and then serves a fresh copy of the server folder, so the edits a
 * test makes to that folder reach the launched activity.
 */
package com.evtalix.h5qp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.evtalix.h5qp.gtea.utils.ComFunc;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static com.evtalix.h5qp.StartApp.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class DynamicTest {
    private HttpServer server;
    private File folder;

    @Before
    public void dynamic() throws Exception {
        // Set before launch, because the meta-data is read by activities launched after the
        // change.
        setMeta("appinfo.dynamic", true);
        folder = serverWith();
        server = serve(folder);
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void pageDownloadsAGameIntoReleaseAndMarksItsSection() throws Exception {
        ComFunc.writeMethod(folder + "/section.txt", "lobby,fish");
        ComFunc.writeMethod(folder + "/fish/a.js", "fish");
        ComFunc.writeMethod(folder + "/escape.js", "outside");
        // Adds two entries: fish/a.js with its key, size 4 and section fish, and one whose path
        // climbs two levels up, with an empty key and size 7.
        ComFunc.writeMethod(folder + "/filelist.tdf", ComFunc.readMethod(folder + "/filelist.tdf")
                + "fish/a.js\t" + "83e4a96aed96436c621b9809e258b309\t4\tfish\n"
                + "../../escape.js\t\t7\tfish\n");
        BaseWebViewActivity activity = launch();
        assertTrue(loopUntil(() -> gameOpened(activity), 20000));
        String game = activity.gamePath;
        // sections missing from config.json come in at 0, and their files are left out
        assertEquals(JSON.parseObject("{\"lobby\":0,\"fish\":0}"), JSON.parseObject(ComFunc.readMethod(game + "config.json")));
        assertFalse(new File(game + "fish/a.js").exists());

        // The page's id 5 is answered as nativeCallback(5,0,"","fish") once the section's files
        // are in place.
        callPage(activity, "DownloadGame", 5, "[\"fish\"]");
        assertTrue(loopUntil(() -> jsRun().contains("nativeCallback(5,0,\"\",\"fish\");"), 20000));
        assertEquals("fish", ComFunc.readMethod(game + "fish/a.js"));
        JSONObject config = JSON.parseObject(ComFunc.readMethod(game + "config.json"));
        // After the download the section is marked 1 in config.json.
        assertEquals(1, config.getIntValue("fish"));
        // The entry whose path starts with ../../ is not written into downloadPath.
        assertFalse(new File(activity.downloadPath + "escape.js").exists());

        // nothing to fetch: the call still completes
        callPage(activity, "DownloadGame", 6, "[\"lobby\"]");
        assertTrue(loopUntil(() -> jsRun().contains("nativeCallback(6,0,\"\",\"lobby\");"), 20000));
    }

    @Test
    public void anHtmlSectionListShowsTheHintInsteadOfChecking() throws Exception {
        ComFunc.writeMethod(folder + "/section.txt", "<html><body>502</body></html>");
        BaseWebViewActivity activity = launch();
        String hint = "setProgress(0);setHintText('" + activity.getResString("cant_link") + "...');";
        assertTrue(loopUntil(() -> jsRun().contains(hint), 20000));
        // A further 500 ms of looping confirms the game does not open later.
        loopUntil(() -> false, 500);
        assertFalse(gameOpened(activity));
    }
}
