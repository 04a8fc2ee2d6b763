package com.melrira.app

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity() {
    // Liga o bridge do player aos canais do Flutter e registra a view de video.
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        Media3PlayerManager.init(flutterEngine.dartExecutor.binaryMessenger, this)
        flutterEngine.platformViewsController.registry
            .registerViewFactory(Media3PlayerManager.VIEW_TYPE, Media3ViewFactory())
    }
}
