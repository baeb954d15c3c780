/*
 * Checks the launcher activity's start-up: it shows the bundled loading page, copies and unpacks
 * the bundled release on first start, compares the installed files against the server's
 * filelist.tdf, fetches the files that differ and then loads the game's index.html from the files
 * folder. Further tests cover a failing unpack, a config URL that answers 404, the non-local and
 * download-app switches in config, and the TDF table reader on its own. Each test serves its own
 * folder, and stop frees the port afterwards.
 */
package com.evtalix.h5qp;

import android.content.Intent;

import com.evtalix.h5qp.gtea.tools.SysTools;
import com.evtalix.h5qp.gtea.tools.TDF;
import com.evtalix.h5qp.gtea.utils.ComFunc;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import static com.evtalix.h5qp.StartApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private HttpServer server;

    @After
    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Reads a whole file as text, so installed files can be compared with the served ones.
     */
    private String read(String path) {
        return ComFunc.readFileData(path);
    }

    @Test
    public void firstStartCopiesUpdatesAndOpensTheGame_secondStartRepairsWithoutCopy() throws Exception {
        server = serve(new File("stubs/server"));
        BaseWebViewActivity activity = launch();
        // Right after setup the loading asset is shown; the game URL only appears once the looper
        // has run the update.
        assertEquals("file:///android_asset/loading.html", lastUrl(activity));
        assertTrue(loopUntil(() -> gameOpened(activity), 20000));
        String game = activity.gamePath;
        assertEquals("file://" + game + "index.html", lastUrl(activity));
        assertEquals(read("stubs/server/game.js"), read(game + "game.js"));
        assertEquals("2", read(game + "version.txt"));
        // checkFile marks a finished unpack, and the archive is gone once it has been unpacked.
        assertTrue(new File(activity.checkFile).exists());
        assertFalse(new File(game + "release.zip").exists());

        // same version: a damaged file is fetched again; the copy is skipped
        ComFunc.writeMethod(game + "game.js", "broken");
        BaseWebViewActivity second = launch();
        // bCopied already holds when setup returns, before any looping.
        assertTrue(second.bCopied);
        assertTrue(loopUntil(() -> gameOpened(second), 20000));
        assertEquals(read("stubs/server/game.js"), read(game + "game.js"));
    }

    @Test
    public void failedUnpackCreatesNoCheckFile() throws Exception {
        server = serve(new File("stubs/server"));
        String game = RuntimeEnvironment.getApplication().getFilesDir() + "/release/";
        // a folder where the archive's index.html goes makes the unpack fail
        assertTrue(new File(game + "index.html").mkdirs());
        BaseWebViewActivity activity = launch();
        // Waits for the copy step rather than the game page, since a failed unpack is the point of
        // this test.
        assertTrue(loopUntil(() -> activity.bCopied, 20000));
        assertFalse(new File(activity.checkFile).exists());
    }

    @Test
    public void updateFetchesChangedFilesOnlyAndDeletesUnlistedOnes() throws Exception {
        File folder = serverWith();
        server = serve(folder);
        String game = RuntimeEnvironment.getApplication().getFilesDir() + "/release/";
        // installed: index.html as on the server, game.js listed with the server's key but damaged,
        // old.js no longer listed, and the five files the app keeps
        ComFunc.writeMethod(game + "index.html", read(folder + "/index.html"));
        ComFunc.writeMethod(game + "game.js", "damaged");
        ComFunc.writeMethod(game + "old.js", "old");
        // The installed list is the server's own, so game.js and index.html carry the server's
        // keys.
        Files.copy(new File(folder, "filelist.tdf").toPath(), new File(game + "filelist.tdf").toPath());
        for (String keep : new String[]{"config.json", "section.txt", "copy.txt"}) {
            ComFunc.writeMethod(game + keep, "{}");
        }
        ComFunc.writeMethod(game + "version.txt", "1");
        // the server adds new.js
        ComFunc.writeMethod(folder + "/new.js", "new");
        ComFunc.writeMethod(folder + "/filelist.tdf", read(folder + "/filelist.tdf")
                + "new.js\t" + SysTools.getFileMD5(new File(folder, "new.js")) + "\t3\t\n");
        // The served index.html changes but its listed key does not; the installed copy still
        // matches that key, so it is kept, as the later assert shows.
        ComFunc.writeMethod(folder + "/index.html", "changed on the server, same key");

        BaseWebViewActivity activity = launch();
        assertTrue(loopUntil(() -> gameOpened(activity), 20000));
        assertEquals("new", read(game + "new.js"));
        assertEquals(read("stubs/server/game.js"), read(game + "game.js"));
        assertEquals(read("stubs/server/index.html"), read(game + "index.html"));
        // old.js, no longer in the list, is deleted, while the five files the app keeps survive.
        assertFalse(new File(game + "old.js").exists());
        for (String keep : new String[]{"config.json", "section.txt", "copy.txt", "version.txt", "filelist.tdf"}) {
            assertTrue(keep, new File(game + keep).exists());
        }
    }

    @Test
    public void unreachableConfigShowsTheHintAndTriesTheNextUrl() throws Exception {
        server = serve(new File("stubs/server"));
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Two URLs split by ';': the first answers 404 from serve, so the app shows the hint and
        // then reads config.json from the second. Set after serve, which keeps the port serve read
        // from the manifest.
        setMeta("appinfo.updateurl", base + "missing.json;" + base + "config.json");
        BaseWebViewActivity activity = launch();
        assertTrue(loopUntil(() -> gameOpened(activity), 20000));
        String hint = "setHintText('" + activity.getResString("cant_link") + "...');";
        assertTrue(jsRun().contains("setProgress(0);" + hint));
    }

    @Test
    public void notLocalOpensTheGameUrlAtOnce() throws Exception {
        server = serve(serverWith("gameUrl", "http://127.0.0.1:18080/index.html?remote"));
        // With local off, the game opens gameUrl straight away instead of the installed
        // index.html.
        setMeta("appinfo.local", false);
        BaseWebViewActivity activity = launch();
        assertTrue(loopUntil(() -> gameOpened(activity), 20000));
        assertEquals("http://127.0.0.1:18080/index.html?remote", lastUrl(activity));
    }

    @Test
    public void downloadAppOpensTheAppUrl() throws Exception {
        server = serve(serverWith("downloadApp", true, "appUrl", "http://127.0.0.1:18080/app.apk"));
        BaseWebViewActivity activity = launch();
        // A one-slot array lets the lambda hand back the intent it found.
        Intent[] view = new Intent[1];
        assertTrue(loopUntil(() -> (view[0] = shadowOf(activity).getNextStartedActivity()) != null, 20000));
        assertEquals(Intent.ACTION_VIEW, view[0].getAction());
        assertEquals("http://127.0.0.1:18080/app.apk", view[0].getDataString());
    }

    @Test
    public void tdfSkipsAByteOrderMarkAndGivesDefaultsForEmptyCells() throws Exception {
        File plain = File.createTempFile("plain", ".tdf");
        File marked = File.createTempFile("marked", ".tdf");
        // The header row names the columns; the data row leaves size and section empty.
        String text = "path\tkey\tsize\tsection\na.js\tk\t\t\n";
        Files.write(plain.toPath(), text.getBytes("UTF-8"));
        // The same text behind a UTF-8 byte order mark must load the same way.
        Files.write(marked.toPath(), ("\uFEFF" + text).getBytes("UTF-8"));
        for (File file : new File[]{plain, marked}) {
            TDF tdf = new TDF();
            assertTrue(tdf.LoadFile(file.getPath()));
            // Only one record, so the header row is not counted.
            assertEquals(1, tdf.GetRecordCount());
            assertEquals("a.js", tdf.GetStr(0, "path"));
            assertEquals(0, tdf.GetInt(0, "size"));
            assertEquals("", tdf.GetStr(0, "section"));
        }
        // A file that does not exist makes LoadFile answer false.
        assertFalse(new TDF().LoadFile(plain.getPath() + ".missing"));
    }
}
