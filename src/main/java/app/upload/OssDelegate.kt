/*
 * Runs uploads to OSS storage for a Flutter plugin and replies to Dart through a MethodChannel
 * Result and, for async file uploads, through an EventSink as well. The constructor builds one OSS
 * client and a fixed thread pool. The client gets its credentials from StsCredentialProvider. The
 * blocking uploads, uploadFile and uploadData, check their arguments, then run putObject on the
 * pool and post the reply to the UI thread. uploadFileAsync uses the SDK's own async put and
 * callbacks instead. In-flight tasks are kept in tasks under their object key, and that map is
 * what cancelUpload and cancelAllUploads reach.
 */
package app.upload

import android.annotation.SuppressLint
import android.app.Activity
import android.util.Log
import app.upload.UploadEvent.Failed
import app.upload.UploadEvent.Progress
import app.upload.UploadEvent.Start
import app.upload.UploadEvent.Success
import com.alibaba.sdk.android.oss.ClientConfiguration
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.OSS
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.common.OSSLog
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.MethodChannel.Result
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Keeps the activity for runOnUiThread, through which background replies and events are posted.
 * The timeouts and limits are passed straight into the client configuration.
 */
@SuppressLint("StaticFieldLeak")
class OssDelegate(private val activity: Activity, endPoint: String, stsServer: String, authorization: String, private val connectionTimeout: Int, private val socketTimeout: Int, private val maxConcurrentRequest: Int, private val maxErrorRetry: Int) {
    /**
     * Fixed pool sized by maxConcurrentRequest. Each blocking upload holds one thread while it
     * waits, so with the plugin's default of 4 a fifth upload waits in the queue.
     */
    private val executor: ExecutorService
    private val oss: OSS
    /**
     * Running put tasks keyed by object key. A second upload under the same key overwrites the
     * entry, so cancelUpload then reaches only the newer one. Entries are added and removed from
     * pool threads, the SDK callbacks and the calling thread, hence the concurrent map.
     */
    private val tasks = ConcurrentHashMap<String, OSSAsyncTask<PutObjectResult>>()

    init {
        val credentialProvider: OSSCredentialProvider = StsCredentialProvider(stsServer, authorization)
        val conf = ClientConfiguration()
        conf.connectionTimeout = connectionTimeout
        conf.socketTimeout = socketTimeout
        conf.maxConcurrentRequest = maxConcurrentRequest
        conf.maxErrorRetry = maxErrorRetry
        // Executors.newFixedThreadPool throws IllegalArgumentException when maxConcurrentRequest
        // is zero or less, so such a value fails construction.
        executor = Executors.newFixedThreadPool(maxConcurrentRequest)
        // The client gets the application context, not the activity itself.
        oss = OSSClient(activity.applicationContext, endPoint, credentialProvider, conf)
    }

    /**
     * Runs on a pool thread. It blocks in putObject and then posts exactly one reply, success or
     * error, to the UI thread, since a Result may be answered only once.
     */
    private fun uploadDataInBackground(request: PutObjectRequest, callbackToServer: Map<String, String>, result: Result) {
        try {
            val uploadResult: PutObjectResult = putObject(request, callbackToServer)
            activity.runOnUiThread { replyUploadSuccess(result, uploadResult) }
        } catch (e: Exception) {
            activity.runOnUiThread { replyUploadError(result, e) }
        }
    }

    private fun replyUploadSuccess(result: Result, uploadResult: PutObjectResult) {
        // Replies with a map such as {code: 200, body: ...}. The body is passed on as the SDK
        // gives it, unlike replyFileUploadSuccess, which turns it into a String.
        result.success(mapOf(Pair("code", uploadResult.statusCode), Pair("body", uploadResult.serverCallbackReturnBody)))
    }

    private fun replyUploadError(result: Result, e: Exception) {
        // e.message becomes the error message and e.localizedMessage becomes the details.
        result.error(OssUploadPlugin.ERROR_CODE, e.message, e.localizedMessage)
    }

    /**
     * Same path as uploadDataInBackground, but it replies through the file variants.
     */
    private fun uploadFileInBackground(request: PutObjectRequest, callbackToServer: Map<String, String>, result: Result) {
        try {
            val uploadResult: PutObjectResult = putObject(request, callbackToServer)
            activity.runOnUiThread { replyFileUploadSuccess(result, uploadResult) }
        } catch (e: Exception) {
            activity.runOnUiThread { replyFileUploadError(result, e) }
        }
    }

    private fun replyFileUploadSuccess(result: Result, uploadResult: PutObjectResult) {
        // The body goes through a safe-call toString(), so a null body stays null.
        result.success(mapOf(Pair("code", uploadResult.statusCode), Pair("body", uploadResult.serverCallbackReturnBody?.toString())))
    }

    private fun replyFileUploadError(result: Result, e: Exception) {
        result.error(OssUploadPlugin.ERROR_CODE, e.message, e.localizedMessage)
    }

    /**
     * Called from the SDK's progress callback. It posts each update to the UI thread before the
     * sink is touched.
     */
    private fun dispatchProgress(eventSink: EventSink?, request: PutObjectRequest, uploadedSize: Long, totalSize: Long) {
        activity.runOnUiThread { sendProgress(eventSink, request, uploadedSize, totalSize) }
    }

    private fun sendProgress(eventSink: EventSink?, request: PutObjectRequest, uploadedSize: Long, totalSize: Long) {
        // Sizes go out as decimal strings: 524288 of 1048576 bytes gives uploadedSize "524288" and
        // totalSize "1048576". A null sink drops the event.
        eventSink?.success(mapOf(Pair("eventType", Progress.name), Pair("filePath", request.uploadFilePath), Pair("uploadedSize", uploadedSize.toString()), Pair("totalSize", totalSize.toString())))
    }

    /**
     * Besides sending Start, it copies callbackToServer into a fresh map on the request, replacing
     * any callback params the request held.
     */
    private fun sendUploadStart(eventSink: EventSink?, callbackToServer: Map<String, String>, request: PutObjectRequest) {
        eventSink?.success(mapOf(Pair("eventType", Start.name)))
        request.callbackParam = HashMap()
        request.callbackParam.putAll(callbackToServer)
    }

    fun cancelUpload(objectKey: String) {
        // An unknown or finished key does nothing, since finished puts remove their entry.
        tasks[objectKey]?.cancel()
    }

    fun cancelAllUploads() {
        // Cancels every task in the map at this moment. The entries are removed by each put's own
        // completion path, not here.
        tasks.values.forEach { it.cancel() }
    }

    /** The pool takes no more uploads; its threads end once those already handed to it are done. */
    fun shutdown() {
        executor.shutdown()
    }

    /**
     * Blocking file upload. Each failed check answers the Result with an error and returns, so a
     * rejected call never reaches the pool: an empty objectKey or bucket, or a path with no file.
     */
    fun uploadFile(objectKey: String, localFile: String, bucket: String, callbackToServer: Map<String, String>, result: Result) {
        if (objectKey == "") {
            Log.w("OSSDelegate", "ObjectKey is empty")
            result.error(OssUploadPlugin.ERROR_CODE, "ObjectKey is empty", "ObjectKey is empty")
            return
        }
        if (bucket == "") {
            Log.w("OSSDelegate", "bucket is empty")
            result.error(OssUploadPlugin.ERROR_CODE, "bucket is empty", "bucket is empty")
            return
        }
        if (!File(localFile).exists()) {
            Log.w("OSSDelegate", "FileNotExist")
            Log.w("OSSDelegate", localFile)
            result.error(OssUploadPlugin.ERROR_CODE, "uploaded file not exist", "uploaded file not exist")
            return
        }
        val request = PutObjectRequest(bucket, objectKey, localFile)
        // Returns at once. The reply comes later from the pool thread, by way of the UI thread.
        executor.execute { uploadFileInBackground(request, callbackToServer, result) }
    }

    /**
     * Same checks as uploadFile minus the file check, since the bytes are already in memory. It
     * also turns on SDK logging on every call.
     */
    fun uploadData(objectKey: String, uploadData: ByteArray, bucket: String, callbackToServer: Map<String, String>, result: Result) {
        OSSLog.enableLog()
        OSSLog.logDebug("upload start")
        if (objectKey == "") {
            Log.w("OSSDelegate", "ObjectKey is empty")
            result.error(OssUploadPlugin.ERROR_CODE, "ObjectKey is empty", "ObjectKey is empty")
            return
        }
        if (bucket == "") {
            Log.w("OSSDelegate", "bucket is empty")
            result.error(OssUploadPlugin.ERROR_CODE, "bucket is empty", "bucket is empty")
            return
        }
        OSSLog.logDebug("create PutObject request")
        val request = PutObjectRequest(bucket, objectKey, uploadData)
        // The Result is answered later by uploadDataInBackground, either with the put's outcome or
        // with its exception.
        executor.execute { uploadDataInBackground(request, callbackToServer, result) }
    }

    /**
     * Non-blocking file upload that bypasses the pool. The SDK runs the put itself and answers
     * through OSSCompletedCallback, while the sink gets Start, then Progress updates, then Success
     * or Failed.
     */
    fun uploadFileAsync(objectKey: String, localFile: String, bucket: String, callbackToServer: Map<String, String>, result: Result, eventSink: EventSink?) {
        if (objectKey == "") {
            Log.w("OSSDelegate", "ObjectKey is empty")
            result.error(OssUploadPlugin.ERROR_CODE, "ObjectKey is empty", "ObjectKey is empty")
            return
        }
        if (bucket == "") {
            Log.w("OSSDelegate", "bucket is empty")
            result.error(OssUploadPlugin.ERROR_CODE, "bucket is empty", "bucket is empty")
            return
        }
        if (!File(localFile).exists()) {
            Log.w("OSSDelegate", "FileNotExist")
            Log.w("OSSDelegate", localFile)
            result.error(OssUploadPlugin.ERROR_CODE, "uploaded file not exist", "uploaded file not exist")
            return
        }
        val request = PutObjectRequest(bucket, objectKey, localFile)

        // Asynchronous transfer with progress callback.
        request.setProgressCallback { progressRequest: PutObjectRequest, currentSize: Long, totalSize: Long -> dispatchProgress(eventSink, progressRequest, currentSize, totalSize) }

        // Sending Start and setting the request's callback params both run on the UI thread.
        activity.runOnUiThread { sendUploadStart(eventSink, callbackToServer, request) }

        // The task is stored under objectKey, and each callback removes it before replying, so
        // cancelUpload can reach it while it runs.
        tasks[objectKey] = oss.asyncPutObject(request, object : OSSCompletedCallback<PutObjectRequest?, PutObjectResult?> {
            override fun onSuccess(request: PutObjectRequest?, uploadResult: PutObjectResult?) {
                tasks.remove(objectKey)
                activity.runOnUiThread {
                    eventSink?.success(mapOf(Pair("eventType", Success.name)))
                    // Success goes to the sink before the Result is answered. Code and body come
                    // through safe calls on a nullable result, so either may be null.
                    result.success(mapOf(Pair("code", uploadResult?.statusCode), Pair("body", uploadResult?.serverCallbackReturnBody)))
                }
            }

            override fun onFailure(request: PutObjectRequest?, clientException: ClientException?, serviceException: ServiceException?) {
                // request exception
                tasks.remove(objectKey)
                activity.runOnUiThread {
                    // Either exception may be null, so the text can read
                    // "client:<message>-service:null" when only the client side failed.
                    eventSink?.success(mapOf(Pair("eventType", Failed.name), Pair("errorMessage", "client:${clientException?.message}-service:${serviceException?.message}")))
                    // The client message becomes the error message and the service message becomes
                    // the details.
                    result.error(OssUploadPlugin.ERROR_CODE, clientException?.message, serviceException?.message)
                }
            }
        })
    }

    /**
     * Replaces the request's callback params with a copy of callbackToServer, then blocks until
     * the put finishes, kept under its objectKey meanwhile so that it can be cancelled. A failed
     * put throws.
     */
    @Throws(ClientException::class)
    private fun putObject(request: PutObjectRequest, callbackToServer: Map<String, String>): PutObjectResult {
        request.callbackParam = HashMap()
        request.callbackParam.putAll(callbackToServer)
        // No completion callback is given here; the caller waits on task.result instead.
        val task = oss.asyncPutObject(request, null)
        tasks[request.objectKey] = task
        try {
            return task.result
        } finally {
            // The finally removes the entry on success and on failure alike, so a finished put is
            // not left in the map.
            tasks.remove(request.objectKey)
        }
    }

}
