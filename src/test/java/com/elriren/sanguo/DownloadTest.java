/*
 * Runs SGDownloadQueue against a LocalServer that serves six small files under /files/. It checks
 * where downloaded files land and how a failing file is retried until the queue gives up. Results
 * reach the queue through the main looper, so tests poll with LocalServer.idleUntil. Tests that
 * count requests first force a single-thread executor, so tasks finish in the order they start.
 */
package com.elriren.sanguo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elriren.sanguo.lib.SGDownloadQueue;
import com.elriren.sanguo.sanguocn.SanguoActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Executors;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private LocalServer server;
    /**
     * JUnit creates a new instance for each test, so each test gets its own queue.
     */
    private SGDownloadQueue queue = SGDownloadQueue.createQueue();

    @Before
    public void setUp() throws Exception {
        // The activity is created so Cocos2dxHelper has a cache folder for the files to be written
        // into.
        Robolectric.buildActivity(SanguoActivity.class).setup();
        server = new LocalServer();
        for (String name : new String[] {"a.txt", "sub/b.txt", "c.txt", "d.txt", "e.txt", "f.txt"}) {
            server.bodies.put("/files/" + name, ("bytes of " + name).getBytes());
        }
    }

    @After
    public void tearDown() {
        server.server.stop(0);
    }

    /** Runs the tasks one at a time, so that they end in the order they start. */
    private void inStartOrder() {
        ShadowPausedAsyncTask.overrideExecutor(Executors.newSingleThreadExecutor());
    }

    private void download(String... names) {
        // The base URL ends in "/", so each name, including "sub/b.txt", is appended to it as a
        // path.
        queue.initWithArray(new ArrayList<>(Arrays.asList(names)), server.url("/files/"));
        queue.startDownload();
    }

    private int timesAsked(String name) {
        // LocalServer records a GET with no body as "GET path " with a trailing space, so the
        // match includes that space.
        return Collections.frequency(server.asked, "GET /files/" + name + " ");
    }

    @Test
    public void filesLandInTheCacheFolder() throws Exception {
        download("a.txt", "sub/b.txt", "c.txt");
        LocalServer.idleUntil(() -> queue.getLastNum() == 0);
        for (String name : new String[] {"a.txt", "sub/b.txt", "c.txt"}) {
            File file = new File(Cocos2dxHelper.getCacheDir() + name);
            assertArrayEquals(("bytes of " + name).getBytes(), Files.readAllBytes(file.toPath()));
        }
        assertFalse(queue.getIsFail());
    }

    @Test
    public void aFailedFileIsAskedForAgainUntilTheQueueGivesUp() throws Exception {
        inStartOrder();
        download("missing", "a.txt", "c.txt", "d.txt", "e.txt", "f.txt");
        LocalServer.idleUntil(queue::getIsFail);
        // With "missing" first of six, it must be asked for exactly twice before the queue fails
        // with getLastNum at 1, and no request may name "failed".
        assertEquals(2, timesAsked("missing"));
        assertEquals(0, timesAsked("failed"));
        assertEquals(1, queue.getLastNum());
    }

    @Test
    public void runningTasksStopCallingBackOnceTheQueueGivesUp() throws Exception {
        inStartOrder();
        download("missing", "a.txt", "c.txt");
        LocalServer.idleUntil(queue::getIsFail);
        // The sleep and idle let the still-running tasks finish after the failure; the counts must
        // stay where the failure left them: 3 left, 2 current, "missing" asked for once.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, queue.getLastNum());
        assertEquals(2, queue.getCurrentNum());
        assertEquals(1, timesAsked("missing"));
    }
}
