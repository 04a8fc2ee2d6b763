// Stand-in for media3's common classes (not served here): constants, player events, media items and tracks.
// Every track counts as supported and audio attributes are not used: decoding and audio output are not rebuilt.
package androidx.media3.common

import android.net.Uri
import androidx.media3.common.text.CueGroup

object C {
    const val TIME_UNSET = Long.MIN_VALUE + 1
    const val TRACK_TYPE_AUDIO = 1
    const val TRACK_TYPE_VIDEO = 2
    const val TRACK_TYPE_TEXT = 3
    const val USAGE_MEDIA = 1
    const val AUDIO_CONTENT_TYPE_MOVIE = 3
    const val WAKE_MODE_NETWORK = 2
}

// Audio output is a device's: the attributes are taken and not used.
class AudioAttributes {
    class Builder {
        fun setUsage(usage: Int) = this
        fun setContentType(contentType: Int) = this
        fun build() = AudioAttributes()
    }
}

interface Player {
    interface Listener {
        fun onPlaybackStateChanged(playbackState: Int) {}
        fun onIsPlayingChanged(isPlaying: Boolean) {}
        fun onPlayerError(error: PlaybackException) {}
        fun onVideoSizeChanged(videoSize: VideoSize) {}
        fun onTracksChanged(tracks: Tracks) {}
        fun onCues(cueGroup: CueGroup) {}
    }

    companion object {
        const val STATE_IDLE = 1
        const val STATE_BUFFERING = 2
        const val STATE_READY = 3
        const val STATE_ENDED = 4
        const val REPEAT_MODE_OFF = 0
    }
}

class MediaItem private constructor(val uri: Uri) {
    companion object {
        @JvmStatic fun fromUri(uri: String) = MediaItem(Uri.parse(uri))
    }
}

class PlaybackException(message: String?, cause: Throwable?) : Exception(message, cause)

data class VideoSize(val width: Int, val height: Int, val pixelWidthHeightRatio: Float = 1f)

// A rendition (label, language, DEFAULT) or a video variant (bitrate, size).
data class Format(val label: String?, val language: String?, val isDefault: Boolean, val bitrate: Int = 0, val width: Int = 0, val height: Int = 0)

data class TrackGroup(val type: Int, val formats: List<Format>)

class TrackSelectionOverride(val mediaTrackGroup: TrackGroup, val trackIndex: Int)

class Tracks(val groups: List<Group>) {
    // selected is the index of the selected track, -1 for none.
    class Group(val mediaTrackGroup: TrackGroup, val selected: Int) {
        val type get() = mediaTrackGroup.type
        val length get() = mediaTrackGroup.formats.size
        fun getTrackFormat(trackIndex: Int) = mediaTrackGroup.formats[trackIndex]
        fun isTrackSupported(trackIndex: Int) = true
        fun isTrackSelected(trackIndex: Int) = trackIndex == selected
    }
}

data class TrackSelectionParameters(
    val disabledTrackTypes: Set<Int> = emptySet(),
    // One override per type: a new one replaces the type's earlier one.
    val overrides: Map<Int, TrackSelectionOverride> = emptyMap(),
    val maxVideoWidth: Int = Int.MAX_VALUE,
    val maxVideoHeight: Int = Int.MAX_VALUE,
    val maxVideoBitrate: Int = Int.MAX_VALUE,
) {
    fun buildUpon() = Builder(this)

    class Builder(private var p: TrackSelectionParameters) {
        fun setTrackTypeDisabled(type: Int, disabled: Boolean) = apply {
            p = p.copy(disabledTrackTypes = if (disabled) p.disabledTrackTypes + type else p.disabledTrackTypes - type)
        }
        fun setOverrideForType(o: TrackSelectionOverride) = apply { p = p.copy(overrides = p.overrides + (o.mediaTrackGroup.type to o)) }
        fun clearOverridesOfType(type: Int) = apply { p = p.copy(overrides = p.overrides - type) }
        // No viewport is known here, so there is no constraint to clear.
        fun clearViewportSizeConstraints() = this
        fun setMaxVideoSize(width: Int, height: Int) = apply { p = p.copy(maxVideoWidth = width, maxVideoHeight = height) }
        fun setMaxVideoBitrate(bitrate: Int) = apply { p = p.copy(maxVideoBitrate = bitrate) }
        fun build() = p
    }
}
