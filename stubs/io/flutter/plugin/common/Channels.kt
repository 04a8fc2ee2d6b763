// Stand-in for Flutter's channels (the host, not served here): messages pass as objects within the process, with
// no codec. The Dart end calls "listen" on an event channel.
package io.flutter.plugin.common

interface BinaryMessenger {
    // A native handler gets each call on its channel and answers through reply.
    fun setMessageHandler(channel: String, handler: ((call: MethodCall, reply: (Any?) -> Unit) -> Unit)?)

    // Native to Dart: hands a message to the Dart end's listener of the channel.
    fun send(channel: String, message: Any?)
}

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?)

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun notImplemented()
    }

    // The Dart end's reply to a method that no handler implements.
    object NotImplemented {
        override fun toString() = "not implemented"
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.setMessageHandler(name, handler?.let { h ->
            { call, reply ->
                h.onMethodCall(call, object : Result {
                    override fun success(result: Any?) = reply(result)
                    override fun notImplemented() = reply(NotImplemented)
                })
            }
        })
    }
}

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink?)
        fun onCancel(arguments: Any?)
    }

    interface EventSink {
        fun success(event: Any?)
    }

    fun setStreamHandler(handler: StreamHandler?) {
        messenger.setMessageHandler(name, handler?.let { h ->
            { call, reply ->
                if (call.method == "listen") {
                    h.onListen(call.arguments, object : EventSink {
                        override fun success(event: Any?) = messenger.send(name, event)
                    })
                } else {
                    h.onCancel(call.arguments)
                }
                reply(null)
            }
        })
    }
}

class StandardMessageCodec {
    companion object {
        @JvmField val INSTANCE = StandardMessageCodec()
    }
}
