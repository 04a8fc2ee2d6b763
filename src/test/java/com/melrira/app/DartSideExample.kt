package com.melrira.app

import android.os.Looper
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

// The Flutter side, by hand: runs the calls of -Dcalls="setUrl http://...; getTracks" on MainActivity and prints
// each reply and event. `mvn test` leaves it out; the README gives its command.
@RunWith(RobolectricTestRunner::class)
class DartSideExample {
    @Test fun run() {
        val engine = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine!!
        val dart = engine.dartExecutor
        dart.listen("melrira/media3/events") { println("event $it") }
        engine.platformViewsController.createView(Media3PlayerManager.VIEW_TYPE, 1)
        for (line in System.getProperty("calls", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            val text = line.substringAfter(' ', "").trim()
            val argument: Any? = when {
                text.isEmpty() -> null
                text.startsWith("{") -> JSONObject(text).let { o -> o.keys().asSequence().associateWith { o.get(it) } }
                else -> text.toLongOrNull() ?: text
            }
            println("$line -> ${dart.invokeMethod("melrira/media3", line.substringBefore(' '), argument)}")
            // The main looper runs while the player loads.
            repeat(20) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                Thread.sleep(50)
            }
        }
    }
}
