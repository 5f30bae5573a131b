/*
 * Robolectric tests of StreamResolver against the local BackendServer, whose base URL b is
 * prefixed to every configured URL. Each test installs a DrawerConfig through use and runs
 * loadSources or loadWithStatusPolling on a MediaItem. The first argument of each progress
 * callback is recorded in steps, which the tests compare with expected sequences. The web test
 * swaps in the W shadow so it can reach the WebView the loader created.
 */
package com.ixdevo.extractor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.ixdevo.abb.AppConfig;
import com.ixdevo.abb.Run;
import com.ixdevo.abb.api.model.config.DrawerConfig;
import com.ixdevo.abb.model.ExtractorConfig;
import com.ixdevo.abb.model.MediaItem;
import com.ixdevo.abb.model.SourceType;
import com.ixdevo.abb.util.WebviewLoader;
import com.ixdevo.stubs.BackendServer;

import io.reactivex.observers.TestObserver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StreamResolverTest {

    static final SourceType A = SourceType.AUDIO_STREAM;
    /**
     * Each test instance calls start, which returns the stored base and reuses the running server
     * once it has started.
     */
    final String b = BackendServer.start();
    final List<Integer> steps = new ArrayList<>();

    @Implements(WebView.class)
    public static class W extends ShadowWebView {
        /**
         * Static so the test can read it outside the shadow; tests reset it to null before each
         * await.
         */
        static WebView last;
        @RealObject WebView r;

        @Implementation
        protected void loadUrl(String u) {
            // Calling super keeps ShadowWebView's record of the last loaded URL, which the test
            // reads.
            super.loadUrl(u);
            last = r;
        }
    }

    void use(String appPath, String... names) {
        DrawerConfig c = new DrawerConfig();
        // The %s in each extractor URL is expected to become the video id, as the web test checks
        // for b + web?v=vid00000004.
        c.app.url = b + appPath;
        for (String n : names) {
            ExtractorConfig e = new ExtractorConfig();
            e.name = n;
            e.url = b + "web?v=%s";
            c.extractors.audio.add(e);
        }
        AppConfig.getInstance().setConfig(c);
        AppConfig.getInstance().cachedResponse = null;
    }

    String resolve(String id) {
        // blockingLast waits for the final emission; the url of the first audio source is the
        // result.
        MediaItem m = StreamResolver.loadSources(RuntimeEnvironment.getApplication(), new MediaItem(A, id, id), A, (s, p) -> steps.add(s)).blockingLast();
        return m.getAudioSources().get(0).url;
    }

    MediaItem poll(String id) {
        return StreamResolver.loadWithStatusPolling(RuntimeEnvironment.getApplication(), new MediaItem(A, id, id), A, (s, p) -> steps.add(s)).blockingLast();
    }

    // api: the last step's download url becomes the source
    @Test
    public void apiResolves() {
        use("", "api");
        // The backend's /extract answers prepare, convert and download steps. The download step's
        // url is base + media/ + id + "." + the requested type.
        assertEquals(b + "media/vid00000003.mp3", resolve("vid00000003"));
    }

    // record: polled to done; the main-disabled item gets its source through the backup key
    @Test
    public void recordResolvesThroughBackupKey() {
        use("record/config", "record");
        assertEquals("https:" + b.substring(5) + "media/vid00000009.mp3", resolve("vid00000009"));
    }

    // web: the loader opens the extractor's page; the page's onFinished adds the source; disposing destroys the loader
    @Test
    @Config(shadows = W.class)
    public void webResolves() {
        use("", "web");
        W.last = null;
        MediaItem m = new MediaItem(A, "vid00000004", "x");
        TestObserver<MediaItem> t = StreamResolver.loadSources(RuntimeEnvironment.getApplication(), m, A, (s, p) -> steps.add(s)).test();
        // Waits until the loader has loaded a URL in a WebView.
        WebView w = Run.await(() -> W.last);
        assertEquals(b + "web?v=vid00000004", shadowOf(w).getLastLoadedUrl());
        ((WebviewLoader.Bridge) shadowOf(w).getJavascriptInterface("extractor")).onFinished(b + "media/vid00000004.mp3");
        t.assertValue(m);
        assertEquals(b + "media/vid00000004.mp3", m.getAudioSources().get(0).url);
        // Only steps 0 and 4 are expected on this path.
        assertEquals(Arrays.asList(0, 4), steps);
        W.last = null;
        t = StreamResolver.loadSources(RuntimeEnvironment.getApplication(), m, A, (s, p) -> {}).test();
        w = Run.await(() -> W.last);
        t.dispose();
        // Idling the main looper runs any main-thread tasks posted during disposal before the
        // destroy check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(w).wasDestroyCalled());
    }

    // polling: queued and converting poll again, done adds the source; an error finishes with no source and -1
    @Test
    public void pollingBranches() {
        use("record/config");
        // The backend answers queued on the first poll, converting on the second and done on the
        // third, giving steps 1, 3 and 4.
        assertEquals(1, poll("vid00000012").getAudioSources().size());
        assertEquals(Arrays.asList(1, 3, 4), steps);
        steps.clear();
        // vid99999999 is not in the catalogue, so the first poll returns status error.
        assertTrue(poll("vid99999999").getAudioSources().isEmpty());
        assertEquals(Arrays.asList(-1), steps);
    }

    // fallback: record fails (its config url answers no config, so no status), then api finds the source
    @Test
    public void fallsBackToNextExtractor() {
        // App path ping sends the record config request to /ping, whose JSON has no downUrl.
        use("ping", "record", "api");
        assertEquals(b + "media/vid00000001.mp3", resolve("vid00000001"));
        assertEquals(-1, (int) steps.get(0));
        assertEquals(4, (int) steps.get(steps.size() - 1));
    }
}
