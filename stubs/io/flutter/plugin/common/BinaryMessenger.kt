/*
 * Stand-in for Flutter's BinaryMessenger. With no Dart running and no codec, it passes method
 * calls as objects: Dart's side sends a call to a channel's platform handler and hears the reply,
 * and listens for what the platform invokes on a channel.
 */
package io.flutter.plugin.common

class BinaryMessenger {
    private val platformHandlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()
    private val dartListeners = mutableMapOf<String, (MethodCall) -> Unit>()

    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler) {
        platformHandlers[channel] = handler
    }

    /** Dart's side: a channel with no platform handler answers not implemented. */
    fun send(channel: String, call: MethodCall, reply: MethodChannel.Result) {
        platformHandlers[channel]?.onMethodCall(call, reply) ?: reply.notImplemented()
    }

    /** Dart's side: hears each call that the platform invokes on [channel]. */
    fun listen(channel: String, listener: (MethodCall) -> Unit) {
        dartListeners[channel] = listener
    }

    fun invokeOnDart(channel: String, call: MethodCall) {
        dartListeners[channel]?.invoke(call)
    }
}
