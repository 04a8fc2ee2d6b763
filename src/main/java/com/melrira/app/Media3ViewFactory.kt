/*
 * Builds the video platform view, a full-size FrameLayout with a centered AspectRatioFrameLayout
 * stacking a SurfaceView and a SubtitleView, and hands these to Media3PlayerManager when created,
 * detaching the surface on dispose.
 */
package com.melrira.app

import android.content.Context
import android.view.Gravity
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.SubtitleView
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

// PlatformView do video: o AspectRatioFrameLayout centralizado, com a
// surface e as legendas dentro.
class Media3ViewFactory : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        val root = FrameLayout(context)
        val frame = AspectRatioFrameLayout(context)
        val surface = SurfaceView(context)
        val subtitles = SubtitleView(context)
        // The surface is added first, so the subtitles draw above the video.
        frame.addView(surface)
        frame.addView(subtitles)
        root.addView(frame, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER))
        Media3PlayerManager.attachSurface(surface, subtitles, frame)
        return object : PlatformView {
            override fun getView(): View = root
            // Only this view's own surface is passed, and the tests expect that disposing an older
            // view leaves a newer one attached.
            override fun dispose() = Media3PlayerManager.detachSurface(surface)
        }
    }
}
