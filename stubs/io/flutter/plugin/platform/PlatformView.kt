// Stand-in for Flutter's platform views (the host, not served here): the Dart end creates and disposes views of a
// registered type in the host's root layout.
package io.flutter.plugin.platform

import android.content.Context
import android.view.View
import android.view.ViewGroup
import io.flutter.plugin.common.StandardMessageCodec

interface PlatformView {
    fun getView(): View?
    fun dispose()
}

abstract class PlatformViewFactory(val createArgsCodec: StandardMessageCodec?) {
    abstract fun create(context: Context, viewId: Int, args: Any?): PlatformView
}

class PlatformViewRegistry {
    internal val factories = HashMap<String, PlatformViewFactory>()
    fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory) = factories.putIfAbsent(viewTypeId, factory) == null
}

class PlatformViewsController {
    private val views = HashMap<Int, PlatformView>()
    val registry = PlatformViewRegistry()
    lateinit var root: ViewGroup

    fun createView(viewType: String, viewId: Int, args: Any? = null): View? {
        val view = registry.factories.getValue(viewType).create(root.context, viewId, args)
        views[viewId] = view
        root.addView(view.getView())
        return view.getView()
    }

    fun disposeView(viewId: Int) {
        views.remove(viewId)?.let {
            root.removeView(it.getView())
            it.dispose()
        }
    }
}
