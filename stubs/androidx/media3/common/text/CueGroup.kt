// Stand-in for media3's cues (not served here): subtitle rendering is not rebuilt, so cues hold text only.
package androidx.media3.common.text

class Cue(val text: CharSequence?)

class CueGroup(val cues: List<Cue>)
