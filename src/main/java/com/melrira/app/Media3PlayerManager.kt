/*
 * Connects a Flutter app to a Media3 ExoPlayer. The MethodChannel handler set up in init turns
 * Dart commands into calls on one shared main player. A Player.Listener sends state, errors and
 * track changes back over an EventChannel, and every event is posted to the main looper. A native
 * view hands over its SurfaceView, SubtitleView and AspectRatioFrameLayout through attachSurface
 * and detachSurface, and applyResizeMode combines those views with the chosen mode and the
 * measured video aspect. A second, muted player can warm up the next URL, and setUrl promotes it
 * when the same URL is requested. Every player is built by createPlayer, whose data source tees
 * raw bytes into RecordSink, which is why preloading is refused while a recording runs.
 */
package com.melrira.app

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.SurfaceView
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.CueGroup
import androidx.media3.datasource.DataSink
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.TeeDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.SubtitleView
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.io.FileOutputStream

// Bridge Flutter <-> androidx.media3 (ExoPlayer), renderizado via PlatformView
// nativo.
object Media3PlayerManager {

    /**
     * The channel names must be the same on the Dart side for calls and events to be routed here.
     */
    private const val CHANNEL = "melrira/media3"
    private const val EVENT_CHANNEL = "melrira/media3/events"
    const val VIEW_TYPE = "melrira/media3_view"

    /**
     * Used to move player commands, layout changes and events onto the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * The main player, and the only one that gets playerListener. It stays null until the first
     * setUrl, is kept after stop, and is replaced when the buffer profile changes or a preload is
     * promoted.
     */
    private var player: ExoPlayer? = null
    /**
     * Kept so that a player created or promoted later can be bound to the view that is already
     * attached.
     */
    private var currentSurface: SurfaceView? = null
    private var currentSubtitles: SubtitleView? = null
    /**
     * Remembered for retry and for the rebuild after a buffer profile change; stop sets it back to
     * null.
     */
    private var currentUrl: String? = null
    /**
     * Null while no Dart listener is subscribed, and events sent then are dropped.
     */
    private var eventSink: EventChannel.EventSink? = null

    // Modo de exibicao: fit (original, sem corte), fill (esticando pra
    // preencher, ignorando proporcao), zoom (cortando as bordas pra preencher
    // a tela sem esticar), ratio_16_9/ratio_4_3 (proporcao fixa). Aplicado no
    // container da PlatformView conforme a proporcao do video, conhecida via
    // onVideoSizeChanged.
    private var resizeMode: String = "fit"
    /**
     * Width times pixel ratio divided by height, with 0 meaning not yet known. For example,
     * 1440x1080 with a pixel ratio of 4/3 gives 1920/1080 ≈ 1.78.
     */
    private var videoAspect: Float = 0f
    private var currentAspectFrame: AspectRatioFrameLayout? = null

    // Pre-carregamento da proxima URL: um segundo ExoPlayer, mudo e sem video,
    // bufferiza o inicio do stream em paralelo com o video atual. Quando
    // setUrl() recebe exatamente essa mesma URL, o player ja aquecido vira o
    // principal.
    private var preloadPlayer: ExoPlayer? = null
    /**
     * Set and cleared together with preloadPlayer.
     */
    private var preloadUrl: String? = null

    /**
     * Read only when createPlayer builds a player. "low" and "high" are recognised, and any other
     * string gets the medium durations.
     */
    private var bufferProfile: String = "medium"

    // Gravacao ao vivo: um DataSink que recebe via TeeDataSource os mesmos
    // bytes crus que o player le - sem remuxar, sem re-encodar.
    object RecordSink : DataSink {
        /**
         * Volatile because write runs on the player's loading thread, while start and
         * stopRecording are called from the channel handler. While this is null, write does
         * nothing.
         */
        @Volatile private var out: FileOutputStream? = null
        /**
         * open and close leave the file alone, so one recording keeps appending across every open
         * and close of the data source, such as one per segment request.
         */
        override fun open(dataSpec: DataSpec) {}
        override fun write(data: ByteArray, offset: Int, length: Int) {
            // Write errors are swallowed so that a failing file never interrupts playback.
            try { out?.write(data, offset, length) } catch (_: Exception) {}
        }
        override fun close() {}
        /**
         * Closes any earlier file first. If the FileOutputStream constructor throws, out stays
         * null and the exception reaches the caller.
         */
        @Synchronized fun start(path: String) { stopRecording(); out = FileOutputStream(path) }
        @Synchronized fun stopRecording() {
            try { out?.flush(); out?.close() } catch (_: Exception) {}
            out = null
        }
        /**
         * Unsynchronized read that relies on the volatile field.
         */
        fun isRecording() = out != null
    }

    /**
     * Does nothing until a frame is attached, and it touches views, so callers post it to the main
     * thread. fit, fill and zoom use the video's own ratio once it is known; the ratio modes force
     * 16:9 or 4:3 in FIT mode; an unknown mode string falls through to fit.
     */
    private fun applyResizeMode() {
        val frame = currentAspectFrame ?: return
        when (resizeMode) {
            "fill" -> {
                frame.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
                if (videoAspect > 0f) frame.setAspectRatio(videoAspect)
            }
            "zoom" -> {
                frame.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                if (videoAspect > 0f) frame.setAspectRatio(videoAspect)
            }
            "ratio_16_9" -> {
                frame.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                frame.setAspectRatio(16f / 9f)
            }
            "ratio_4_3" -> {
                frame.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                frame.setAspectRatio(4f / 3f)
            }
            else -> { // "fit"
                frame.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                if (videoAspect > 0f) frame.setAspectRatio(videoAspect)
            }
        }
    }

    /**
     * With no preload running, this only resets the two fields.
     */
    private fun cancelPreload() {
        preloadPlayer?.release()
        preloadPlayer = null
        preloadUrl = null
    }

    /**
     * Registered only on the main player, so the silent preload player never sends events to
     * Flutter.
     */
    private val playerListener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            // Any unexpected state value is reported as "idle".
            val s = when (playbackState) {
                Player.STATE_IDLE -> "idle"
                Player.STATE_BUFFERING -> "buffering"
                Player.STATE_READY -> "ready"
                Player.STATE_ENDED -> "ended"
                else -> "idle"
            }
            sendEvent("state", s)
        }
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            sendEvent("playing", isPlaying)
        }
        override fun onPlayerError(error: PlaybackException) {
            sendEvent("error", error.message ?: "erro de reprodução")
        }
        override fun onVideoSizeChanged(videoSize: VideoSize) {
            // Skips 0-height sizes, which avoids a division by zero while the size is still
            // unknown.
            if (videoSize.height == 0) return
            videoAspect = videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height
            mainHandler.post { applyResizeMode() }
        }
        // Avisa o Flutter que as faixas mudaram; a lista em si vem de
        // getTracks().
        override fun onTracksChanged(tracks: Tracks) {
            sendEvent("tracksChanged", null)
        }
        // Repassa as legendas para o SubtitleView anexado.
        override fun onCues(cueGroup: CueGroup) {
            currentSubtitles?.setCues(cueGroup.cues)
        }
    }

    /**
     * Indices refer to currentTracks at the moment of the call, as listed by getTracks, so they
     * can be stale after a tracksChanged event. An index past the end is ignored. The group's
     * track type is re-enabled first, which undoes disableTextTrack, and then a single track is
     * forced for that type.
     */
    private fun setTrack(groupIndex: Int, trackIndex: Int) {
        val p = player ?: return
        val groups = p.currentTracks.groups
        if (groupIndex >= groups.size) return
        val group = groups[groupIndex]
        p.trackSelectionParameters = p.trackSelectionParameters
            .buildUpon()
            .setTrackTypeDisabled(group.type, false)
            .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, trackIndex))
            .build()
    }

    // Recebe tambem o SubtitleView (legendas via onCues) e o
    // AspectRatioFrameLayout que controla o tamanho da PlatformView conforme
    // o modo de exibicao.
    fun attachSurface(surfaceView: SurfaceView, subtitleView: SubtitleView? = null, aspectFrame: AspectRatioFrameLayout? = null) {
        // The views are stored before anything else so that a player created later binds to them.
        // The resize mode is applied at once with the last known aspect.
        currentSurface = surfaceView
        currentSubtitles = subtitleView
        currentAspectFrame = aspectFrame
        applyResizeMode()
        // Pushes the current cues so subtitles appear without waiting for the next cue change.
        player?.let {
            it.setVideoSurfaceView(surfaceView)
            subtitleView?.setCues(it.currentCues.cues)
        }
        // Notifica o Flutter depois que a surface ja esta anexada.
        sendEvent("surfaceAttached", null)
    }

    fun detachSurface(surfaceView: SurfaceView) {
        // Clears only when the same view is being detached, so a newer view attached in the
        // meantime keeps the player.
        if (currentSurface === surfaceView) {
            player?.clearVideoSurface()
            currentSurface = null
            currentSubtitles = null
            currentAspectFrame = null
        }
    }

    // Perfis de buffer: "low", "medium" (padrao) e "high".
    private fun createPlayer(context: Context): ExoPlayer {
        // Values are min/max buffer, then buffer needed to start and to resume after a stall. For
        // example, "low" keeps 5–15 s and starts after 1 s. Prioritizing time lets these durations
        // win over the byte-size limit.
        val loadControl = when (bufferProfile) {
            "low" -> DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                    5000, 15000, // minBufferMs, maxBufferMs
                    1000, 3000   // bufferForPlaybackMs, bufferForPlaybackAfterRebufferMs
                )
                .setPrioritizeTimeOverSizeThresholds(true)
                .build()
            "high" -> DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                    30000, 120000,
                    5000, 12000
                )
                .setPrioritizeTimeOverSizeThresholds(true)
                .build()
            else -> DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                    15000, 60000,
                    1500, 8000
                )
                .setPrioritizeTimeOverSizeThresholds(true)
                .build()
        }
        // Created with audio focus handling turned on; preload turns it off on its own player.
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
            .build()

        // HTTP com o user-agent do VLC e redirecionamentos entre HTTP e HTTPS
        // liberados.
        // TeeDataSource: bifurca os bytes crus do stream pro RecordSink sem
        // alterar nada do fluxo normal para o player.
        val httpFactory = DefaultHttpDataSource.Factory()
            .setUserAgent("VLC/3.0.20 LibVLC/3.0.20")
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(20000) // 20s
            .setReadTimeoutMs(20000)
        // DefaultDataSource handles file, asset and content URIs itself and hands HTTP(S) to
        // httpFactory.
        val upstreamFactory = DefaultDataSource.Factory(context, httpFactory)
        // Each createDataSource call wraps a fresh upstream in a new TeeDataSource, but every one
        // of them writes into the single RecordSink object.
        val dataSourceFactory = DataSource.Factory {
            TeeDataSource(upstreamFactory.createDataSource(), RecordSink)
        }
        val mediaSourceFactory = DefaultMediaSourceFactory(dataSourceFactory)
        // Tenta outro decoder se o principal falhar na inicializacao.
        val renderersFactory = DefaultRenderersFactory(context)
            .setEnableDecoderFallback(true)
        val p = ExoPlayer.Builder(context, renderersFactory)
            .setLoadControl(loadControl)
            .setMediaSourceFactory(mediaSourceFactory)
            .setAudioAttributes(audioAttributes, /* handleAudioFocus = */ true)
            // Mantem CPU e wifi acordados durante a reproducao.
            .setWakeMode(C.WAKE_MODE_NETWORK)
            .build()
        // Nunca limitar resolucao ou bitrate: sem restricao de viewport e com
        // maximos ilimitados, fica a maior qualidade disponivel no servidor.
        p.trackSelectionParameters = p.trackSelectionParameters
            .buildUpon()
            .clearViewportSizeConstraints()
            .setMaxVideoSize(Int.MAX_VALUE, Int.MAX_VALUE)
            .setMaxVideoBitrate(Int.MAX_VALUE)
            .build()
        // Nunca repetir em loop lista ou playlist.
        p.repeatMode = Player.REPEAT_MODE_OFF
        return p
    }

    // Desliga as legendas e remove qualquer override de faixa de texto.
    private fun disableTextTrack() {
        // Does nothing without a player. A later setTrack on a text group turns text back on.
        val p = player ?: return
        p.trackSelectionParameters = p.trackSelectionParameters
            .buildUpon()
            .clearOverridesOfType(C.TRACK_TYPE_TEXT)
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
            .build()
    }

    /**
     * Reuses the existing player. A new one starts playing as soon as it is prepared, gets the
     * listener, and binds the attached surface.
     */
    private fun ensurePlayer(context: Context): ExoPlayer {
        player?.let { return it }
        return createPlayer(context).also { p ->
            p.playWhenReady = true
            p.addListener(playerListener)
            currentSurface?.let { p.setVideoSurfaceView(it) }
            player = p
        }
    }

    // Registra o canal de comandos (MethodChannel) e o de eventos do player
    // (EventChannel).
    fun init(messenger: BinaryMessenger, context: Context) {
        // The application context is captured, so the long-lived handlers don't hold an Activity.
        val appContext = context.applicationContext

        // Every branch replies right away. Posted work runs after the reply, so success means the
        // command was accepted, not that it has finished. Arguments of the wrong type are ignored
        // silently, and the reply is still success.
        MethodChannel(messenger, CHANNEL).setMethodCallHandler { call, result ->
            when (call.method) {
                "setUrl" -> {
                    (call.arguments as? String)?.let { url ->
                        setUrl(appContext, url)
                    }
                    result.success(null)
                }
                "preload" -> {
                    (call.arguments as? String)?.let { url -> preload(appContext, url) }
                    result.success(null)
                }
                "cancelPreload" -> {
                    cancelPreload()
                    result.success(null)
                }
                "play" -> {
                    mainHandler.post { player?.play() }
                    result.success(null)
                }
                "pause" -> {
                    mainHandler.post { player?.pause() }
                    result.success(null)
                }
                "stop" -> {
                    mainHandler.post { stop() }
                    result.success(null)
                }
                "retry" -> {
                    // Reloads the last URL on the existing player from its default position. After
                    // stop, currentUrl is null and this does nothing.
                    mainHandler.post { currentUrl?.let { setUrl(appContext, it) } }
                    result.success(null)
                }
                "setResizeMode" -> {
                    (call.arguments as? String)?.let { mode ->
                        resizeMode = mode
                        mainHandler.post { applyResizeMode() }
                    }
                    result.success(null)
                }
                "setBufferProfile" -> {
                    val nextProfile = call.arguments as? String
                    // Only an actual change rebuilds anything. With no player, the new profile
                    // simply waits for the next player to be created.
                    if (nextProfile != null && nextProfile != bufferProfile) {
                        bufferProfile = nextProfile
                        mainHandler.post {
                            // The old player is dropped and setUrl builds a new one with the new
                            // profile, so the stream starts again instead of keeping its position.
                            val oldPlayer = player
                            player = null
                            if (oldPlayer != null) {
                                oldPlayer.removeListener(playerListener)
                                oldPlayer.release()
                                currentUrl?.let { setUrl(appContext, it) }
                            }
                        }
                    }
                    result.success(null)
                }
                "setBufferProfileLazy" -> {
                    val nextProfile = call.arguments as? String
                    if (nextProfile != null) {
                        // Takes effect only on players created later, such as the next preload
                        // player or the next rebuild.
                        bufferProfile = nextProfile
                    }
                    result.success(null)
                }
                "isPlaying" -> {
                    result.success(player?.isPlaying ?: false)
                }
                "setTrack" -> {
                    val args = call.arguments as? Map<*, *>
                    // Read as Number so both Int and Long values from Dart are accepted.
                    val group = (args?.get("group") as? Number)?.toInt()
                    val track = (args?.get("track") as? Number)?.toInt()
                    if (group != null && track != null) setTrack(group, track)
                    result.success(null)
                }
                "disableTextTrack" -> {
                    disableTextTrack()
                    result.success(null)
                }
                "seekTo" -> {
                    (call.arguments as? Number)?.toLong()?.let { targetMs ->
                        mainHandler.post { player?.seekTo(targetMs) }
                    }
                    result.success(null)
                }
                "position" -> {
                    result.success(player?.currentPosition ?: 0L)
                }
                "duration" -> {
                    // An unknown duration, for example before the stream is prepared, is reported
                    // as 0.
                    val d = player?.duration ?: C.TIME_UNSET
                    result.success(if (d == C.TIME_UNSET) 0L else d)
                }
                "getTracks" -> {
                    result.success(getTracks())
                }
                "recordStart" -> {
                    val path = call.arguments as? String
                    if (path == null) {
                        result.success(false)
                    } else {
                        // Any preload is cancelled first because its bytes would go into the same
                        // file. A failure to open the path is reported as false.
                        try { cancelPreload(); RecordSink.start(path); result.success(true) }
                        catch (e: Exception) { result.success(false) }
                    }
                }
                "recordStop" -> {
                    RecordSink.stopRecording()
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }

        EventChannel(messenger, EVENT_CHANNEL).setStreamHandler(object : EventChannel.StreamHandler {
            // Only one sink is kept, so a new listen replaces the previous subscriber.
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                eventSink = events
            }
            override fun onCancel(arguments: Any?) {
                eventSink = null
            }
        })
    }

    // Lista as faixas de audio e legenda suportadas, com os indices de grupo e
    // de faixa usados por setTrack().
    private fun getTracks(): List<Map<String, Any?>> {
        val p = player ?: return emptyList()
        val list = mutableListOf<Map<String, Any?>>()
        // gi is the position in the full group list, including skipped video groups. With video at
        // 0 and audio at 1, the audio is reported as group 1, which is the index setTrack expects.
        p.currentTracks.groups.forEachIndexed { gi, group ->
            if (group.type != C.TRACK_TYPE_AUDIO && group.type != C.TRACK_TYPE_TEXT) return@forEachIndexed
            for (ti in 0 until group.length) {
                // Tracks the device can't decode are left out.
                if (!group.isTrackSupported(ti)) continue
                val fmt = group.getTrackFormat(ti)
                list.add(mapOf(
                    "group" to gi,
                    "track" to ti,
                    "type" to if (group.type == C.TRACK_TYPE_AUDIO) "audio" else "text",
                    "language" to fmt.language,
                    "label" to fmt.label,
                    "selected" to group.isTrackSelected(ti),
                ))
            }
        }
        return list
    }

    private fun preload(context: Context, url: String) {
        // Durante uma gravacao nao pre-carrega: o RecordSink recebe os bytes
        // de todos os players e o arquivo misturaria os dois streams.
        if (RecordSink.isRecording()) return
        // Not done when the URL is already playing or is already being preloaded. Any other URL
        // replaces the earlier preload.
        if (url == currentUrl) return
        if (url == preloadUrl) return // carregamento em andamento ou ja concluido: nao refaz
        cancelPreload()
        preloadPlayer = createPlayer(context).apply {
            volume = 0f
            // Sem foco de audio: tomar o foco pausaria o player principal.
            setAudioAttributes(audioAttributes, false)
            // Sem surface anexada, o video nao precisa ser decodificado.
            trackSelectionParameters = trackSelectionParameters
                .buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, true)
                .build()
            setMediaItem(MediaItem.fromUri(url))
            prepare()
            // The player actually plays, silently and without video, so its position moves forward
            // until it is promoted or cancelled.
            playWhenReady = true
        }
        preloadUrl = url
    }

    private fun setUrl(context: Context, url: String) {
        // Mesma URL do pre-carregamento: o player aquecido vira o principal.
        val warmed = preloadPlayer
        // Promotion path, taken only when the requested URL matches the one that was preloaded.
        if (warmed != null && preloadUrl == url) {
            preloadPlayer = null
            preloadUrl = null
            val old = player
            if (old != null) {
                old.removeListener(playerListener)
                // The surface is cleared before release so the SurfaceView can be bound to the
                // promoted player.
                if (currentSurface != null) old.clearVideoSurface()
                old.release()
            }
            // Restores what preload turned off: volume, audio focus and video tracks. Playback
            // then continues from wherever the warmed player has got to.
            warmed.volume = 1f
            warmed.setAudioAttributes(warmed.audioAttributes, true)
            warmed.trackSelectionParameters = warmed.trackSelectionParameters
                .buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, false)
                .build()
            warmed.repeatMode = Player.REPEAT_MODE_OFF
            warmed.addListener(playerListener)
            currentSurface?.let { warmed.setVideoSurfaceView(it) }
            player = warmed
            currentUrl = url
            warmed.playWhenReady = true
            warmed.play()
            return
        }
        // Normal path: a different URL makes any preload pointless, so it is cancelled and the
        // media item on the main player is replaced.
        cancelPreload()
        currentUrl = url
        ensurePlayer(context).apply {
            setMediaItem(MediaItem.fromUri(url))
            prepare()
            play()
        }
    }

    private fun stop() {
        // The player object is kept for reuse by the next setUrl. Clearing currentUrl stops retry
        // and profile changes from restarting the stream.
        player?.stop()
        player?.clearMediaItems()
        currentUrl = null
        cancelPreload()
    }

    // Os eventos sempre chegam ao Flutter pelo main thread.
    private fun sendEvent(event: String, value: Any?) {
        // Posting delivers the event on the main thread whatever thread the callback came from.
        // Each event arrives as a map with "event" and "value".
        mainHandler.post {
            eventSink?.success(mapOf("event" to event, "value" to value))
        }
    }
}
