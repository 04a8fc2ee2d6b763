// Stand-in for media3's load control and renderers factory (not served here): buffering and decoding are not
// rebuilt, so their settings are taken and not used.
package androidx.media3.exoplayer

import android.content.Context

class DefaultLoadControl {
    class Builder {
        fun setBufferDurationsMs(minBufferMs: Int, maxBufferMs: Int, forPlaybackMs: Int, forPlaybackAfterRebufferMs: Int) = this
        fun setPrioritizeTimeOverSizeThresholds(prioritize: Boolean) = this
        fun build() = DefaultLoadControl()
    }
}

class DefaultRenderersFactory(context: Context) {
    fun setEnableDecoderFallback(enable: Boolean) = this
}
