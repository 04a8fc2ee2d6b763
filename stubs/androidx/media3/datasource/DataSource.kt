// Stand-in for media3's data sources (not served here): http(s) over HttpURLConnection with the user agent, timeouts
// and redirects set, files, and a tee into a sink.
package androidx.media3.datasource

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Holds only the uri, whereas media3's DataSpec also carries position, length and headers, so
 * every open here reads from the start.
 */
class DataSpec(val uri: Uri)

interface DataSource {
    fun interface Factory {
        fun createDataSource(): DataSource
    }

    // Gives the length, or -1 when it is unknown.
    fun open(dataSpec: DataSpec): Long
    // Gives the count read, or -1 at the end.
    fun read(buffer: ByteArray, offset: Int, length: Int): Int
    fun close()
}

interface DataSink {
    fun open(dataSpec: DataSpec)
    fun write(data: ByteArray, offset: Int, length: Int)
    fun close()
}

// Copies every chunk read from upstream into the sink.
class TeeDataSource(private val upstream: DataSource, private val sink: DataSink) : DataSource {
    override fun open(dataSpec: DataSpec): Long {
        val length = upstream.open(dataSpec)
        sink.open(dataSpec)
        return length
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        val count = upstream.read(buffer, offset, length)
        if (count > 0) sink.write(buffer, offset, count)
        return count
    }

    override fun close() {
        try { upstream.close() } finally { sink.close() }
    }
}

class DefaultDataSource private constructor(private val upstream: DataSource.Factory) : DataSource {
    class Factory(context: Context, private val upstream: DataSource.Factory) : DataSource.Factory {
        override fun createDataSource(): DataSource = DefaultDataSource(upstream)
    }

    private var http: DataSource? = null
    private var file: FileInputStream? = null

    override fun open(dataSpec: DataSpec): Long {
        val uri = dataSpec.uri
        // Only http(s) and file paths are read here; media3's DefaultDataSource also reads asset,
        // content and raw resource uris, among others.
        if (uri.scheme == "http" || uri.scheme == "https") return upstream.createDataSource().also { http = it }.open(dataSpec)
        val f = File(if (uri.scheme == "file") uri.path!! else uri.toString())
        file = FileInputStream(f)
        return f.length()
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int) =
        http?.read(buffer, offset, length) ?: file!!.read(buffer, offset, length)

    override fun close() {
        http?.close()
        file?.close()
        http = null
        file = null
    }
}

class DefaultHttpDataSource private constructor(private val factory: Factory) : DataSource {
    class Factory : DataSource.Factory {
        internal var userAgent: String? = null
        internal var allowCrossProtocolRedirects = false
        internal var connectTimeoutMs = 8000
        internal var readTimeoutMs = 8000

        fun setUserAgent(userAgent: String?) = apply { this.userAgent = userAgent }
        fun setAllowCrossProtocolRedirects(allow: Boolean) = apply { allowCrossProtocolRedirects = allow }
        fun setConnectTimeoutMs(ms: Int) = apply { connectTimeoutMs = ms }
        fun setReadTimeoutMs(ms: Int) = apply { readTimeoutMs = ms }
        override fun createDataSource(): DataSource = DefaultHttpDataSource(this)
    }

    private var connection: HttpURLConnection? = null
    private var input: InputStream? = null

    override fun open(dataSpec: DataSpec): Long {
        var url = URL(dataSpec.uri.toString())
        repeat(20) {
            val c = url.openConnection() as HttpURLConnection
            connection = c
            c.connectTimeout = factory.connectTimeoutMs
            c.readTimeout = factory.readTimeoutMs
            factory.userAgent?.let { c.setRequestProperty("User-Agent", it) }
            val status = c.responseCode
            // HttpURLConnection follows redirects within a protocol; http to https and back only when allowed.
            if (status in 300..399 && factory.allowCrossProtocolRedirects) {
                url = URL(url, c.getHeaderField("Location"))
                c.disconnect()
                return@repeat
            }
            // A failing status gives a plain IOException here, where media3 throws
            // InvalidResponseCodeException, itself an IOException.
            if (status >= 300) throw IOException("HTTP status $status: $url")
            input = c.inputStream
            return c.contentLengthLong
        }
        throw IOException("Too many redirects: $url")
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int) = input!!.read(buffer, offset, length)

    override fun close() {
        input?.close()
        connection?.disconnect()
        input = null
        connection = null
    }
}
