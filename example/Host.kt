// Plays the Flutter engine and the Dart app for the example and the tests: attaches the plugin
// through the stand-in messenger as the engine does, listens on both event channels, and sends
// method calls, idling the main looper until each reply arrives.
package example

import android.app.Activity
import android.os.Looper
import app.upload.OssUploadPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Each Host builds its own plugin and messenger, so two hosts share no handlers or events.
 */
class Host {
    val messenger = BinaryMessenger()

    /** Every event so far, with its channel's name. */
    val events = ArrayList<Pair<String, Any?>>()

    init {
        val plugin = OssUploadPlugin()
        plugin.onAttachedToEngine(FlutterPluginBinding(messenger))
        plugin.onAttachedToActivity(ActivityPluginBinding(Robolectric.buildActivity(Activity::class.java).setup().get()))
        // Only event channels registered during the two attach calls above get a sink, so this
        // loop must run after them; a handler stored as null makes the !! throw.
        for ((channel, handler) in messenger.streamHandlers) {
            handler!!.onListen(null, object : EventChannel.EventSink {
                override fun success(event: Any?) {
                    // Events keep their arrival order and their channel name, so callers can check
                    // which event channel each one came on.
                    events.add(Pair(channel, event))
                }
            })
        }
    }

    /** value on success; error is "code: message" on an error reply. */
    class Reply {
        /**
         * Set last in both callbacks; done with error still null means a success, even when value
         * is null.
         */
        var done = false
        var value: Any? = null
        var error: String? = null
    }

    /**
     * Calls the channel's handler directly, with no encoding, and returns at once; the Reply is
     * filled whenever the plugin answers, possibly later and from another thread, so callers that
     * need the answer use call or idleUntil.
     */
    fun send(method: String, arguments: Any? = null, channel: String = FILE_CHANNEL): Reply {
        val reply = Reply()
        // A channel name with no handler makes the !! throw a NullPointerException.
        messenger.methodHandlers[channel]!!.onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) {
                reply.value = result
                reply.done = true
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                reply.error = "$errorCode: $errorMessage"
                reply.done = true
            }
        })
        return reply
    }

    fun call(method: String, arguments: Any? = null, channel: String = FILE_CHANNEL): Reply {
        val reply = send(method, arguments, channel)
        idleUntil { reply.done }
        return reply
    }

    /** Replies and events from other threads arrive only while the main looper is idled. */
    fun idleUntil(done: () -> Boolean) {
        // About 30 s in all; once that passes with done still false, check throws
        // IllegalStateException with the message timed out.
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Runs tasks posted to the main looper, such as a reply handed back to the main
            // thread; the short sleep leaves other threads time to work.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    companion object {
        const val FILE_CHANNEL = "vendor.example/vendor_file_upload"
    }
}
