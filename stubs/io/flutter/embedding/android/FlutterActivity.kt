// Stand-in for Flutter's activity (the host, not served here): it makes the engine, lets the app configure it and
// shows the root layout of the platform views.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import android.widget.FrameLayout
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = FrameLayout(this)
        setContentView(root)
        flutterEngine = FlutterEngine(this).also {
            it.platformViewsController.root = root
            configureFlutterEngine(it)
        }
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
