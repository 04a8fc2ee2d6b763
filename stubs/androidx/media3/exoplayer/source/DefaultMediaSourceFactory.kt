// Stand-in for media3's DefaultMediaSourceFactory (not served here): the player loads through its factory.
package androidx.media3.exoplayer.source

import androidx.media3.datasource.DataSource

class DefaultMediaSourceFactory(val dataSourceFactory: DataSource.Factory)
