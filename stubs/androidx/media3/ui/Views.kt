// Stand-in for media3's views (not served here): a frame that measures itself to an aspect ratio by its resize
// mode, and a subtitle view that shows the cues' text (styled rendering is not rebuilt).
package androidx.media3.ui

import android.content.Context
import android.widget.FrameLayout
import android.widget.TextView
import androidx.media3.common.text.Cue

class AspectRatioFrameLayout(context: Context) : FrameLayout(context) {
    private var ratio = 0f

    var resizeMode = RESIZE_MODE_FIT
        set(value) {
            field = value
            requestLayout()
        }

    fun setAspectRatio(widthHeightRatio: Float) {
        ratio = widthHeightRatio
        requestLayout()
    }

    // FIT shrinks one side to the ratio, ZOOM grows one side to it, FILL (or no ratio yet) takes the whole space.
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        if (ratio <= 0f || resizeMode == RESIZE_MODE_FILL) return
        val width = measuredWidth
        val height = measuredHeight
        val keepWidth = (ratio > width.toFloat() / height) == (resizeMode == RESIZE_MODE_FIT)
        super.onMeasure(
            MeasureSpec.makeMeasureSpec(if (keepWidth) width else (height * ratio).toInt(), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(if (keepWidth) (width / ratio).toInt() else height, MeasureSpec.EXACTLY),
        )
    }

    companion object {
        const val RESIZE_MODE_FIT = 0
        const val RESIZE_MODE_FILL = 3
        const val RESIZE_MODE_ZOOM = 4
    }
}

class SubtitleView(context: Context) : TextView(context) {
    fun setCues(cues: List<Cue>?) {
        text = cues.orEmpty().joinToString("\n") { it.text ?: "" }
    }
}
