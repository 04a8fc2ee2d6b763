// Stand-in for Flutter's Dart executor (the host, not served here): the messenger, and a Dart end that the example
// and the tests drive in place of the Dart code.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class DartExecutor : BinaryMessenger {
    private val handlers = HashMap<String, (MethodCall, (Any?) -> Unit) -> Unit>()
    private val listeners = HashMap<String, (Any?) -> Unit>()

    val binaryMessenger: BinaryMessenger get() = this

    override fun setMessageHandler(channel: String, handler: ((call: MethodCall, reply: (Any?) -> Unit) -> Unit)?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    override fun send(channel: String, message: Any?) {
        listeners[channel]?.invoke(message)
    }

    // The Dart end: invokes a method and gives its reply, MethodChannel.NotImplemented when none answers.
    fun invokeMethod(channel: String, method: String, arguments: Any? = null): Any? {
        var answer: Any? = MethodChannel.NotImplemented
        handlers[channel]?.invoke(MethodCall(method, arguments)) { answer = it }
        return answer
    }

    fun listen(channel: String, onEvent: (Any?) -> Unit) {
        listeners[channel] = onEvent
        invokeMethod(channel, "listen")
    }
}
