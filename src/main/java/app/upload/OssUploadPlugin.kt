/*
 * Connects Dart to OssDelegate and to PdfPlugin over two method channels and two event channels.
 * Dart must call initOss first, which builds the delegate from an endpoint, an auth server URL, an
 * authorization value and optional limits. Until then, upload and cancel calls are refused with an
 * error. Each event channel's listener stores its sink in a field, and those sinks are handed to
 * the calls that report events. The activity is tracked through the ActivityAware callbacks, since
 * the delegate and PdfPlugin are both built from it.
 */
package app.upload

import android.app.Activity
import android.os.Handler
import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import pdf.PdfPlugin

/**
 * One instance handles both method channels and serves as stream handler for the file event
 * channel. The pdf event channel gets its own anonymous handler.
 */
class OssUploadPlugin : FlutterPlugin, MethodCallHandler, ActivityAware, EventChannel.StreamHandler {

    private lateinit var methodChannel: MethodChannel
    private lateinit var videoMethodChannel: MethodChannel
    private lateinit var fileEventChannel: EventChannel
    private lateinit var pdfEventChannel: EventChannel

    /**
     * Null while no activity is attached, including across configuration changes. initOss and the
     * pdf open call assert it with !!.
     */
    private var activity: Activity? = null
    /**
     * Sink of the file event channel, set while Dart listens. It is passed to PdfPlugin's open
     * handling.
     */
    private var fileEventSink: EventSink? = null
    /**
     * Sink of the pdf event channel, set while Dart listens. It is passed as the event sink of
     * async file uploads.
     */
    private var pdfEventSink: EventSink? = null

    private lateinit var handler: Handler
    /**
     * Null until the first initOss call, and replaced on each later one.
     */
    private var ossDelegate: OssDelegate? = null
    /**
     * Built on the first open call and reused after that.
     */
    private var pdfPlugin: PdfPlugin? = null;

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // Both method channels dispatch to onMethodCall, so a method name behaves the same on
        // either channel.
        methodChannel = MethodChannel(flutterPluginBinding.binaryMessenger, "vendor.example/vendor_file_upload")
        methodChannel.setMethodCallHandler(this)

        videoMethodChannel = MethodChannel(flutterPluginBinding.binaryMessenger, "vendor.example/vendor_video_upload")
        videoMethodChannel.setMethodCallHandler(this)

        fileEventChannel = EventChannel(flutterPluginBinding.binaryMessenger, "vendor.example/vendor_file_upload_event")
        fileEventChannel.setStreamHandler(this)

        pdfEventChannel = EventChannel(flutterPluginBinding.binaryMessenger, "vendor.example/vendor_pdf_file_upload_event")
        pdfEventChannel.setStreamHandler(object : EventChannel.StreamHandler{
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                setPdfEventSink(events)
            }

            override fun onCancel(arguments: Any?) {
                setPdfEventSink(null)
            }
        })
        handler = Handler(Looper.getMainLooper())
    }

    /**
     * Only unregisters the handlers; the delegate and its pool are left as they are.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        methodChannel.setMethodCallHandler(null)
        videoMethodChannel.setMethodCallHandler(null)
        fileEventChannel.setStreamHandler(null)
        pdfEventChannel.setStreamHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            METHOD_INIT_OSS -> {
                initOss(call, result)
            }
            METHOD_UPLOAD_FILE -> {
                uploadFile(call, result)
            }
            METHOD_UPLOAD_DATA -> {
                uploadData(call, result)
            }
            METHOD_CANCEL_ALL_UPLOAD -> {
                // Both cancel branches need the delegate. They answer true once cancel has been
                // requested, not once the upload has stopped.
                if (ossDelegate == null) {
                    result.error(ERROR_CODE, "You must call initOss method first", null)
                    return
                }
                ossDelegate?.cancelAllUploads()
                result.success(true)
            }
            METHOD_CANCEL_UPLOAD -> {
                if (ossDelegate == null) {
                    result.error(ERROR_CODE, "You must call initOss method first", null)
                    return
                }
                val objectKey = call.argument<String>("objectKey")!!
                ossDelegate?.cancelUpload(objectKey)
                result.success(true)
            }
            PdfPlugin.names.methodOpen() -> {
                if (pdfPlugin == null) {
                    pdfPlugin = PdfPlugin(activity!!);
                }
                pdfPlugin?.handle(call, result, fileEventSink)
            }
            PdfPlugin.names.methodIsOpen() -> {
                // Every pdf branch other than open answers false when no PdfPlugin exists yet.
                result.success(pdfPlugin?.isOpen() ?: false);
            }
            PdfPlugin.names.methodGetPageCount() -> {
                result.success(pdfPlugin?.getPageCount() ?: false)
            }
            PdfPlugin.names.methodClose() -> {
                result.success(pdfPlugin?.close() ?: false)
            }
            PdfPlugin.names.methodSetPassword() -> {
                result.success(pdfPlugin?.setPassword(call) ?: false)
            }
            PdfPlugin.names.methodGetText() -> {
                result.success(pdfPlugin?.getText() ?: false)
            }
            PdfPlugin.names.methodSetRect() -> {
                result.success( pdfPlugin?.setRect(call) ?: false)
            }
            PdfPlugin.names.methodSetPage() -> {
                result.success(pdfPlugin?.setPage(call) ?: false)
            }
            PdfPlugin.names.methodGetPages() -> {
                result.success(pdfPlugin?.getPages(result) ?: false)
            }
        }
    }

    /**
     * Stream handler of the file event channel: the sink is kept from listen until cancel.
     */
    override fun onListen(arguments: Any?, events: EventSink?) {
        this.fileEventSink = events
    }

    override fun onCancel(arguments: Any?) {
        this.fileEventSink = null
    }

    private fun setPdfEventSink(eventSink: EventSink?){
        this.pdfEventSink = eventSink;
    }

    /**
     * Missing timeouts and limits fall back to defaults: no connectionTimeout gives 5000 and no
     * maxConcurrentRequest gives 4. A missing endPoint, stsServer or authorization is answered
     * with an error and leaves the current delegate in place.
     */
    private fun initOss(call: MethodCall, result: Result) {
        val endPoint = call.argument<String>("endPoint")
        val stsServer = call.argument<String>("stsServer")
        val connectionTimeout = call.argument<Int?>("connectionTimeout") ?: 5000
        val socketTimeout = call.argument<Int?>("socketTimeout") ?: 5000
        val maxConcurrentRequest = call.argument<Int?>("maxConcurrentRequest") ?: 4
        val maxErrorRetry = call.argument<Int?>("maxErrorRetry") ?: 2
        val authorization = call.argument<String>("authorization")

        if (endPoint == null) {
            result.error(ERROR_CODE, "endPoint is null", null)
            return
        }

        if (stsServer == null) {
            result.error(ERROR_CODE, "stsServer is null", null)
            return
        }

        if (authorization == null) {
            result.error(ERROR_CODE, "authorization is null", null)
            return
        }

        // Requires an attached activity. The delegate keeps it to post replies and events to the
        // UI thread. Once the new one is made, the delegate it replaces lets its pool's threads end.
        val replaced = ossDelegate
        ossDelegate = OssDelegate(activity!!, endPoint, stsServer, authorization, connectionTimeout, socketTimeout, maxConcurrentRequest, maxErrorRetry)
        replaced?.shutdown()

        result.success(true)
    }

    private fun uploadData(call: MethodCall, result: Result) {
        if (ossDelegate == null) {
            result.error(ERROR_CODE, "You must call initOss method first", null)
            return
        }

        val objectKey = call.argument<String>("objectKey")
        val data = call.argument<ByteArray>("data")
        val bucket = call.argument<String>("bucket")
        val callbackToServer = call.argument<Map<String, String>>("callbackToServer")

        // Each argument is asserted with !!, so a missing one throws rather than replying. On
        // success the delegate answers the Result later.
        ossDelegate!!.uploadData(objectKey!!, data!!, bucket!!, callbackToServer!!, result)
    }

    private fun uploadFile(call: MethodCall, result: Result) {
        if (ossDelegate == null) {
            result.error(ERROR_CODE, "You must call initOss method first", null)
            return
        }

        val objectKey = call.argument<String>("objectKey")
        val localFile = call.argument<String>("localFile")
        val bucket = call.argument<String>("bucket")
        val callbackToServer = call.argument<Map<String, String>>("callbackToServer")
        // asyncUpload defaults to false, which picks the pool-based upload. True picks the SDK's
        // async put, with events sent to pdfEventSink.
        val asyncUpload: Boolean = call.argument("asyncUpload") ?: false

        if (asyncUpload) {
            ossDelegate!!.uploadFileAsync(objectKey!!, localFile!!, bucket!!, callbackToServer!!, result, pdfEventSink)
        } else {
            ossDelegate!!.uploadFile(objectKey!!, localFile!!, bucket!!, callbackToServer!!, result)
        }
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onDetachedFromActivity() {
        activity = null
    }

    /**
     * Configuration changes clear the activity and reattaching restores it. Calls that need it in
     * between fail on the !!.
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
    }

    companion object {
        /**
         * Method names Dart sends. ERROR_CODE is the code of every error reply in this file and in
         * OssDelegate.
         */
        val METHOD_INIT_OSS = "initOss"
        val METHOD_UPLOAD_FILE = "uploadFile"
        val METHOD_UPLOAD_DATA = "uploadData"
        val METHOD_CANCEL_ALL_UPLOAD = "cancelAllUpload"
        val METHOD_CANCEL_UPLOAD = "cancelUpload"
        val ERROR_CODE = "Error"
    }
}
