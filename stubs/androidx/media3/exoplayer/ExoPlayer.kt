// Stand-in for media3's ExoPlayer (not served here): it loads its item on a background thread through the media
// source factory and reads HLS playlists for tracks, video size and duration. Decoding, rendering, audio output and
// wake locks are not rebuilt: their settings are taken and not used.
package androidx.media3.exoplayer

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.SurfaceView
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackGroup
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.CueGroup
import androidx.media3.datasource.DataSpec
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import java.io.ByteArrayOutputStream
import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList

class ExoPlayer private constructor(builder: Builder) : Player {

    class Builder(context: Context, renderersFactory: DefaultRenderersFactory) {
        internal lateinit var mediaSourceFactory: DefaultMediaSourceFactory

        fun setMediaSourceFactory(factory: DefaultMediaSourceFactory) = apply { mediaSourceFactory = factory }
        fun setLoadControl(loadControl: DefaultLoadControl) = this
        fun setAudioAttributes(audioAttributes: AudioAttributes, handleAudioFocus: Boolean) = this
        fun setWakeMode(wakeMode: Int) = this
        fun build() = ExoPlayer(this)
    }

    private val sources = builder.mediaSourceFactory.dataSourceFactory
    private val handler = Handler(Looper.myLooper() ?: Looper.getMainLooper())
    private val listeners = CopyOnWriteArrayList<Player.Listener>()
    private var uri: String? = null
    private var groups = emptyList<TrackGroup>()
    private var videoSize: VideoSize? = null
    private var state = Player.STATE_IDLE
    // The thread loading the current item; any other loading thread stops.
    @Volatile private var loader: Thread? = null
    // Position: the last seek target plus the clock time spent playing since startTime.
    private var playing = false
    private var startPosition = 0L
    private var startTime = 0L

    var repeatMode = Player.REPEAT_MODE_OFF
    var volume = 1f
    val audioAttributes = AudioAttributes()
    val currentCues = CueGroup(emptyList())
    var currentTracks = Tracks(emptyList())
        private set
    var duration = C.TIME_UNSET
        private set
    @Volatile var trackSelectionParameters = TrackSelectionParameters()
        set(value) {
            field = value
            if (groups.isNotEmpty()) select()
        }
    var playWhenReady = false
        set(value) {
            field = value
            update()
        }
    val isPlaying get() = state == Player.STATE_READY && playWhenReady
    val currentPosition get() = startPosition + if (playing) SystemClock.elapsedRealtime() - startTime else 0L

    fun addListener(listener: Player.Listener) { listeners += listener }
    fun removeListener(listener: Player.Listener) { listeners -= listener }
    /**
     * Surface calls and audio attributes are ignored here, whereas media3 renders video to the
     * surface and applies the attributes.
     */
    fun setVideoSurfaceView(surfaceView: SurfaceView?) {}
    fun clearVideoSurface() {}
    fun setAudioAttributes(audioAttributes: AudioAttributes, handleAudioFocus: Boolean) {}
    fun play() { playWhenReady = true }
    fun pause() { playWhenReady = false }

    fun seekTo(positionMs: Long) {
        startPosition = positionMs
        startTime = SystemClock.elapsedRealtime()
        update()
    }

    fun setMediaItem(mediaItem: MediaItem) {
        clearMediaItems()
        uri = mediaItem.uri.toString()
    }

    fun clearMediaItems() {
        loader = null
        uri = null
        groups = emptyList()
        duration = C.TIME_UNSET
        seekTo(0)
    }

    fun prepare() {
        // Without an item the state stays unchanged here, where media3 moves to ENDED.
        val uri = uri ?: return
        setState(Player.STATE_BUFFERING)
        Thread { load(uri) }.also { loader = it }.start()
    }

    fun stop() {
        loader = null
        setState(Player.STATE_IDLE)
    }

    fun release() {
        stop()
        listeners.clear()
        handler.removeCallbacks(end)
    }

    // Listener calls are posted to the player's looper.
    private fun emit(event: (Player.Listener) -> Unit) {
        handler.post { listeners.forEach(event) }
    }

    private fun setState(newState: Int) {
        if (newState == state) return
        state = newState
        emit { it.onPlaybackStateChanged(newState) }
        update()
    }

    // Follows isPlaying with the clock, and ends playback when a known duration is reached.
    private fun update() {
        if (isPlaying != playing) {
            startPosition = currentPosition
            startTime = SystemClock.elapsedRealtime()
            playing = isPlaying
            val now = playing
            emit { it.onIsPlayingChanged(now) }
        }
        handler.removeCallbacks(end)
        if (playing && duration != C.TIME_UNSET) handler.postDelayed(end, duration - currentPosition)
    }

    private val end = Runnable {
        setState(Player.STATE_ENDED)
        startPosition = duration
    }

    private fun select() {
        val p = trackSelectionParameters
        val tracks = Tracks(groups.map { Tracks.Group(it, pick(it, p)) })
        currentTracks = tracks
        emit { it.onTracksChanged(tracks) }
        val video = tracks.groups.firstOrNull { it.type == C.TRACK_TYPE_VIDEO && it.selected >= 0 }
        val size = video?.getTrackFormat(video.selected)?.let { VideoSize(it.width, it.height) }
        if (size != null && size != videoSize) emit { it.onVideoSizeChanged(size) }
        videoSize = size
    }

    // Per enabled type: the override, else the default (for video the best variant), else the first audio, no text.
    private fun pick(group: TrackGroup, p: TrackSelectionParameters): Int {
        val override = p.overrides[group.type]
        val ofType = groups.filter { it.type == group.type }
        val default = ofType.firstOrNull { it.formats[0].isDefault } ?: ofType.first().takeIf { group.type == C.TRACK_TYPE_AUDIO }
        return when {
            group.type in p.disabledTrackTypes -> -1
            override != null -> if (override.mediaTrackGroup == group) override.trackIndex else -1
            group.type == C.TRACK_TYPE_VIDEO -> variant(group, p)
            else -> if (default === group) 0 else -1
        }
    }

    // The highest bandwidth within the max video size and bitrate.
    private fun variant(video: TrackGroup, p: TrackSelectionParameters) = video.formats.indices
        .filter { video.formats[it].run { width <= p.maxVideoWidth && height <= p.maxVideoHeight && bitrate <= p.maxVideoBitrate } }
        .maxByOrNull { video.formats[it].bitrate } ?: 0

    private fun alive() = loader === Thread.currentThread()

    // Runs block on the player's looper while this thread still loads the current item.
    private fun fromLoader(block: () -> Unit) {
        val me = Thread.currentThread()
        handler.post { if (loader === me) block() }
    }

    private fun loaded(found: List<TrackGroup>) = fromLoader {
        groups = found
        select()
        setState(Player.STATE_READY)
    }

    private fun load(uri: String) {
        try {
            var base = uri
            var lines = fetch(uri) { loaded(emptyList()) } ?: return
            if (lines.any { it.startsWith("#EXT-X-STREAM-INF:") }) {
                val variants = ArrayList<String>()
                val formats = ArrayList<Format>()
                val renditions = ArrayList<TrackGroup>()
                lines.forEachIndexed { i, line ->
                    val a = attributes(line)
                    if (line.startsWith("#EXT-X-STREAM-INF:")) {
                        val size = a["RESOLUTION"]?.split('x')?.map { it.toInt() } ?: listOf(0, 0)
                        formats += Format(null, null, false, a["BANDWIDTH"]?.toInt() ?: 0, size[0], size[1])
                        variants += uriAfter(lines, i)
                    } else if (line.startsWith("#EXT-X-MEDIA:")) {
                        val type = mapOf("AUDIO" to C.TRACK_TYPE_AUDIO, "SUBTITLES" to C.TRACK_TYPE_TEXT)[a["TYPE"]]
                        if (type != null) renditions += TrackGroup(type, listOf(Format(a["NAME"], a["LANGUAGE"], a["DEFAULT"] == "YES")))
                    }
                }
                val video = TrackGroup(C.TRACK_TYPE_VIDEO, formats)
                loaded(listOf(video) + renditions)
                // Only the variant chosen at load time is fetched, and a later selection change
                // does not switch streams, unlike media3's adaptive playback.
                base = URI(uri).resolve(variants[variant(video, trackSelectionParameters)]).toString()
                lines = fetch(base) ?: return
            } else {
                loaded(emptyList())
            }
            val segments = lines.indices.filter { lines[it].startsWith("#EXTINF:") }
            if ("#EXT-X-ENDLIST" in lines) {
                val ms = (segments.sumOf { lines[it].substring(8).substringBefore(',').toDouble() } * 1000).toLong()
                fromLoader {
                    duration = ms
                    update()
                }
            }
            // Segments are only read through, not buffered or decoded; playback time comes from
            // the clock alone.
            for (i in segments) if (alive()) fetch(URI(base).resolve(uriAfter(lines, i)).toString())
        } catch (e: Exception) {
            fromLoader {
                setState(Player.STATE_IDLE)
                emit { it.onPlayerError(PlaybackException(e.message, e)) }
            }
        }
    }

    // Reads uri to its end or until this load stops; gives a playlist's lines, or null for media after onMedia.
    private fun fetch(uri: String, onMedia: () -> Unit = {}): List<String>? {
        val source = sources.createDataSource()
        try {
            source.open(DataSpec(Uri.parse(uri)))
            val buffer = ByteArray(16 * 1024)
            val text = ByteArrayOutputStream()
            var playlist: Boolean? = null
            while (alive()) {
                val count = source.read(buffer, 0, buffer.size)
                if (count < 0) break
                if (playlist == null) {
                    playlist = String(buffer, 0, count).startsWith("#EXTM3U")
                    if (!playlist) onMedia()
                }
                if (playlist) text.write(buffer, 0, count)
            }
            // A uri that is not a playlist becomes ready on its first bytes with no tracks and no
            // duration, whatever its contents, whereas media3 would extract its format.
            return if (playlist == true) text.toString().lines().map { it.trim() } else null
        } finally {
            source.close()
        }
    }

    private fun attributes(line: String) = Regex("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)").findAll(line)
        .associate { it.groupValues[1] to it.groupValues[2].trim('"') }

    // The uri line that follows tag line i.
    private fun uriAfter(lines: List<String>, i: Int) = lines.drop(i + 1).first { it.isNotEmpty() && !it.startsWith("#") }
}
