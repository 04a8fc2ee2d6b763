/*
 * Drives Media3PlayerManager end to end under Robolectric: each test builds MainActivity, listens
 * on the events channel, creates platform view 1, then invokes methods on the melrira/media3
 * channel as Dart would, idling the main looper after each call. A local HttpServer in the
 * companion serves fixed HLS playlists, segments and a binary file. It counts requests per path in
 * hits and keeps the last User-Agent, so the tests check loading by counting fetches. Events
 * collect as (event, value) pairs, and await polls a condition until it holds or about three
 * seconds pass.
 */
package com.melrira.app

import android.os.Looper
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import com.sun.net.httpserver.HttpServer
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap

// Each job through MainActivity and the channels, on media served here. Media3PlayerManager is one object for the
// run: each test leaves it stopped. Tests run by name, so the display test runs before any video size is known.
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class Media3PlayerManagerTest {
    private lateinit var engine: FlutterEngine
    private lateinit var view: View
    /**
     * Every event map from the events channel, reduced to its name and value, in arrival order;
     * play clears it.
     */
    private val events = mutableListOf<Pair<Any?, Any?>>()

    @Before fun start() {
        // hits lives in the companion and is shared by all tests, so the counts restart here while
        // the server keeps running.
        hits.clear()
        engine = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine!!
        engine.dartExecutor.listen("melrira/media3/events") { (it as Map<*, *>).let { e -> events += e["event"] to e["value"] } }
        view = engine.platformViewsController.createView(Media3PlayerManager.VIEW_TYPE, 1)!!
        // Runs what creating the view posted, such as the surfaceAttached event checked later.
        idle()
    }

    @After fun stop() {
        // Both calls run even when a test never recorded or played, so the next test starts from a
        // stopped manager.
        call("recordStop")
        call("stop")
    }

    // Calls as the Dart side does, then runs what the call posted.
    private fun call(method: String, arguments: Any? = null) =
        engine.dartExecutor.invokeMethod("melrira/media3", method, arguments).also { idle() }

    /**
     * With 0 ms this runs only tasks already due; larger values advance the Robolectric clock,
     * which the player's position also reads.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * The real sleep lets the loader and server threads progress, while idle runs what they
     * posted. 300 rounds of 10 ms give roughly three seconds before failing.
     */
    private fun await(what: () -> Boolean) {
        repeat(300) {
            idle()
            if (what()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    private fun play(path: String) {
        // Cleared first, so the ready check cannot match a ready event from an earlier item.
        events.clear()
        call("setUrl", url + path)
        await { "state" to "ready" in events }
    }

    /**
     * Each track map becomes the list of its values; the tests read the last value as whether the
     * track is selected.
     */
    private fun tracks() = (call("getTracks") as List<*>).map { (it as Map<*, *>).values.toList() }

    // The frame's size in a 1000x1000 space after the mode is set.
    private fun resize(mode: String): Pair<Int, Int> {
        call("setResizeMode", mode)
        // The view's first child is the AspectRatioFrameLayout built by Media3ViewFactory.
        val frame = (view as ViewGroup).getChildAt(0)
        // With exact 1000 by 1000 specs the frame shrinks one side to its ratio: 4:3 gives
        // 1000x750, and 16:9 gives 1000*9/16 = 562.5, truncated to 562.
        frame.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY))
        return frame.measuredWidth to frame.measuredHeight
    }

    @Test fun displayModeFollowsTheModeAndTheVideoSize() {
        assertEquals(1000 to 750, resize("ratio_4_3"))
        // No video size yet: fit keeps the frame's ratio.
        assertEquals(1000 to 750, resize("fit"))
        play("/master.m3u8")
        // The best variant, 1280x720, is the one chosen.
        assertEquals(1000 to 562, resize("fit"))
        // Zoom covers the square by growing the width instead: 1000*1280/720 = 1777.
        assertEquals(1777 to 1000, resize("zoom"))
        assertEquals(1000 to 1000, resize("fill"))
        assertEquals(1000 to 562, resize("ratio_16_9"))
        // Puts the mode back to fit, because the manager outlives this test.
        resize("fit")
    }

    @Test fun errorRetryAndStop() {
        // The server answers 404 for this path, so loading ends in an error event.
        call("setUrl", "$url/missing.m3u8")
        await { events.any { it.first == "error" } }
        call("retry")
        await { hits["/missing.m3u8"] == 2 }
        call("stop")
        assertTrue("state" to "idle" in events)
        // After stop, retry must not load again; the sleep gives a stray request time to show up
        // as a third hit.
        call("retry")
        Thread.sleep(200)
        assertEquals(2, hits["/missing.m3u8"])
    }

    @Test fun playPauseAndResume() {
        play("/master.m3u8")
        // The exact order is checked: buffering, then ready, then playing. tracksChanged events
        // are filtered out.
        assertEquals(listOf("state" to "buffering", "state" to "ready", "playing" to true), events.filter { it.first != "tracksChanged" })
        assertEquals(true, call("isPlaying"))
        // The server stores the User-Agent of the last request, so this shows what the manager
        // sends.
        assertEquals("VLC/3.0.20 LibVLC/3.0.20", agent)
        call("pause")
        assertEquals("playing" to false, events.last())
        call("play")
        assertEquals("playing" to true, events.last())
    }

    @Test fun preloadIsTakenOverWithoutLoadingAgain() {
        play("/master.m3u8")
        // Neither the url playing nor anything while recording is preloaded.
        call("preload", "$url/master.m3u8")
        // A preload asked for while recording makes no request, which is shown by file.bin having
        // no hit after the sleep.
        call("recordStart", File.createTempFile("rec", ".ts").path)
        call("preload", "$url/file.bin")
        call("recordStop")
        Thread.sleep(200)
        // master.m3u8 was fetched once by play; preloading the url already playing added nothing.
        assertEquals(listOf(1, null), listOf(hits["/master.m3u8"], hits["/file.bin"]))
        call("preload", "$url/file.bin")
        await { hits["/file.bin"] == 1 }
        call("setUrl", "$url/file.bin")
        await { call("isPlaying") == true }
        // setUrl on the preloaded url takes over the preload, so file.bin is still fetched only
        // once.
        assertEquals(1, hits["/file.bin"])
        call("preload", "$url/live.m3u8")
        call("cancelPreload")
        call("setUrl", "$url/live.m3u8")
        // A cancelled preload is not reused: setUrl fetches live.m3u8 again, which makes the
        // second hit.
        await { hits["/live.m3u8"] == 2 }
    }

    @Test fun profileSwitchReloadsTheUrl() {
        play("/master.m3u8")
        call("setBufferProfile", "high")
        // Switching profile reloads the current url, which gives a second playlist request and a
        // second ready.
        await { hits["/master.m3u8"] == 2 && events.count { it == "state" to "ready" } == 2 }
        call("setBufferProfile", "high")
        call("setBufferProfileLazy", "medium")
        Thread.sleep(200)
        // Neither the same profile again nor the lazy setter with another profile starts a load,
        // so the count stays at 2.
        assertEquals(2, hits["/master.m3u8"])
    }

    @Test fun recordGetsTheBytesRead() {
        // recordStart reports false without a path and for a path whose folder does not exist.
        assertEquals(false, call("recordStart"))
        assertEquals(false, call("recordStart", "/no/such/dir/rec.ts"))
        val file = File.createTempFile("rec", ".bin")
        // Recording cancels a preload, whose bytes would mix into the file.
        call("preload", "$url/file.bin")
        Thread.sleep(200)
        assertEquals(true, call("recordStart", file.path))
        play("/file.bin")
        // The file grows as the player reads file.bin; 100000 bytes means the whole body went
        // through.
        await { file.length() == 100_000L }
        call("recordStop")
        // Playing another item after recordStop must leave the file equal to file.bin byte for
        // byte.
        play("/master.m3u8")
        assertTrue(media["/file.bin"].contentEquals(file.readBytes()))
    }

    @Test fun seekAndTime() {
        play("/master.m3u8")
        // The duration is the sum of the EXTINF values in v.m3u8, 2.0 + 2.0 s = 4000 ms, known
        // because that playlist has ENDLIST.
        await { call("duration") == 4000L }
        call("seekTo", 1000)
        idle(500)
        // The seek to 1000 plus 500 ms of clock while playing gives 1500.
        assertEquals(1500L, call("position"))
        idle(2500)
        // 2500 more ms reaches 4000, where playback ends.
        assertEquals("state" to "ended", events.last { it.first == "state" })
        play("/live.m3u8")
        // live.m3u8 has no ENDLIST, so its duration stays unknown and the call answers 0.
        assertEquals(0L, call("duration"))
    }

    @Test fun tracksArePickedAndTextTurnedOff() {
        play("/master.m3u8")
        // The English audio is DEFAULT and starts selected, while text starts off.
        assertEquals(listOf(listOf(1, 0, "audio", "en", "English", true), listOf(2, 0, "audio", "pt", "Portugues", false),
            listOf(3, 0, "text", "pt", "Legendas", false)), tracks())
        events.clear()
        call("setTrack", mapOf("group" to 3, "track" to 0))
        // Selecting the subtitle group turns text on, and Portuguese audio replaces English, since
        // there is one audio selection at a time.
        call("setTrack", mapOf("group" to 2, "track" to 0))
        assertTrue("tracksChanged" to null in events)
        assertEquals(listOf(false, true, true), tracks().map { it.last() })
        // A missing index or a group past the end changes nothing.
        call("setTrack", mapOf("group" to 1))
        call("setTrack", mapOf("group" to 4, "track" to 0))
        call("disableTextTrack")
        assertEquals(listOf(false, true, false), tracks().map { it.last() })
    }

    @Test fun unknownMethodIsNotImplemented() {
        // A method with no handler comes back as NotImplemented.
        assertEquals(MethodChannel.NotImplemented, call("nope"))
    }

    @Test fun viewAttachesAndOnlyItsOwnDisposeDetaches() {
        assertTrue("surfaceAttached" to null in events)
        view = engine.platformViewsController.createView(Media3PlayerManager.VIEW_TYPE, 2)!!
        engine.platformViewsController.disposeView(1)
        // The second view was created before view 1 was disposed, and its frame still follows the
        // mode afterwards.
        assertEquals(1000 to 750, resize("ratio_4_3"))
        resize("fit")
    }

    companion object {
        /**
         * Written on the server's thread and read on the test thread, hence a concurrent map.
         */
        val hits = ConcurrentHashMap<String, Int>()
        /**
         * Set on the server's thread and read by the test thread.
         */
        @Volatile var agent: String? = null
        /**
         * Only these paths are served and any other path gets 404. master.m3u8 has two variants
         * and three renditions; v.m3u8 ends with ENDLIST and live.m3u8 does not.
         */
        val media = mapOf(
            "/master.m3u8" to """
                #EXTM3U
                #EXT-X-MEDIA:TYPE=AUDIO,LANGUAGE="en",NAME="English",DEFAULT=YES
                #EXT-X-MEDIA:TYPE=AUDIO,LANGUAGE="pt",NAME="Portugues"
                #EXT-X-MEDIA:TYPE=SUBTITLES,LANGUAGE="pt",NAME="Legendas"
                #EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x480
                low.m3u8
                #EXT-X-STREAM-INF:BANDWIDTH=2000000,RESOLUTION=1280x720
                v.m3u8
            """.trimIndent().toByteArray(),
            "/v.m3u8" to "#EXTM3U\n#EXTINF:2.0,\ns0.ts\n#EXTINF:2.0,\ns1.ts\n#EXT-X-ENDLIST\n".toByteArray(),
            "/live.m3u8" to "#EXTM3U\n#EXTINF:2.0,\ns0.ts\n".toByteArray(),
            "/s0.ts" to ByteArray(1000) { 1 },
            "/s1.ts" to ByteArray(1000) { 2 },
            "/file.bin" to ByteArray(100_000) { it.toByte() },
        )
        /**
         * Port 0 lets the system pick a free port, and url keeps the base address with that port.
         */
        val url = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).run {
            createContext("/") { ex ->
                hits.merge(ex.requestURI.path, 1, Int::plus)
                agent = ex.requestHeaders.getFirst("User-Agent")
                val body = media[ex.requestURI.path]
                // A length of -1 sends the 404 with no body.
                ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
                body?.let { ex.responseBody.write(it) }
                ex.close()
            }
            start()
            "http://127.0.0.1:${address.port}"
        }
    }
}
