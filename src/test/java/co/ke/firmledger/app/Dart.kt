package co.ke.firmledger.app

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/** What Dart's side heard back from one call; an error or no implementation is kept as words. */
class Reply : MethodChannel.Result {
    var answered = false
    var value: Any? = null

    override fun success(result: Any?) {
        answered = true
        value = result
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = success("error $errorCode")

    override fun notImplemented() = success("not implemented")
}

/** Plays Dart: calls [method] on the channel named `co.ke.firmledger.app/[channel]`. */
fun MainActivity.dart(channel: String, method: String, arguments: Any? = null): Reply = Reply().also {
    flutterEngine!!.dartExecutor.binaryMessenger
        .send("co.ke.firmledger.app/$channel", MethodCall(method, arguments), it)
}
