/*
 * Runs the plugin through Host against local OSS and STS servers, which are made fresh for each
 * test and stopped after it. Each test calls initOss with the servers' addresses before any
 * upload, then checks the replies, the bytes OssServer stored and the events Host recorded. The
 * last two tests hold upload callbacks on a server of their own, so that uploads are still running
 * when a cancel is sent.
 */
package app.upload

import com.sun.net.httpserver.HttpServer
import example.Host
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.oss.OssServer
import stubs.oss.StsServer
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class UploadTest {
    @get:Rule
    val folder = TemporaryFolder()
    /**
     * Same value as initOss's default authorization, so only that one is given keys.
     */
    private val sts = StsServer("Bearer test")
    private val oss = OssServer(sts)
    private val host = Host()

    @After
    fun stop() {
        oss.stop()
        sts.stop()
    }

    private fun initOss(authorization: String = "Bearer test") =
        host.call("initOss", mapOf(Pair("endPoint", oss.url), Pair("stsServer", "${sts.url}/sts"), Pair("authorization", authorization)))

    /**
     * Bytes 0, 1, 2 and so on, wrapping through negative values past 127 in longer files.
     */
    private fun file(size: Int) = folder.newFile().also { it.writeBytes(ByteArray(size) { i -> i.toByte() }) }

    private fun upload(key: String, path: String, callback: Map<String, String> = mapOf(), async: Boolean = false, bucket: String = "demo") =
        mapOf(Pair("objectKey", key), Pair("localFile", path), Pair("bucket", bucket), Pair("callbackToServer", callback), Pair("asyncUpload", async))

    private fun eventTypes() = host.events.map { (it.second as Map<*, *>)["eventType"] }

    @Test
    fun initOssNeedsItsThreeArguments() {
        // Here stsServer lacks /sts, yet true is expected, so initOss must not need a working STS
        // address.
        val all = mapOf(Pair("endPoint", oss.url), Pair("stsServer", sts.url), Pair("authorization", "Bearer test"))
        for (name in all.keys) {
            // Dropping one key, for example endPoint, must give Error: endPoint is null.
            assertEquals("Error: $name is null", host.call("initOss", all - name).error)
        }
        assertEquals(true, host.call("initOss", all).value)
    }

    @Test
    fun uploadFileWithAndWithoutCallback() {
        initOss()
        val file = file(5)
        // OssServer fills the placeholders: bucket demo, object docs/a.txt and size 5.
        val callback = mapOf(Pair("callbackUrl", "${sts.url}/callback"), Pair("callbackBody", "bucket=\${bucket}&object=\${object}&size=\${size}"))
        val reply = host.call("uploadFile", upload("docs/a.txt", file.path, callback)).value as Map<*, *>
        assertEquals(200, reply["code"])
        val body = reply["body"] as String
        // The body is the JSON that StsServer's /callback returns, and Android's org.json writes
        // each / as \/, hence docs\/a.txt.
        assertTrue(body, body.contains("bucket=demo&object=docs\\/a.txt&size=5") && body.contains("application\\/x-www-form-urlencoded"))
        // Stored under the path-style key /<bucket>/<key>.
        assertArrayEquals(file.readBytes(), oss.objects["/demo/docs/a.txt"])
        // With an empty callbackToServer no callback runs, so body is null.
        assertEquals(mapOf(Pair("code", 200), Pair("body", null)), host.call("uploadFile", upload("b.txt", file.path)).value)
    }

    @Test
    fun asyncUploadSendsEventsBeforeItsReply() {
        initOss()
        val reply = host.call("uploadFile", upload("big.bin", file(5000).path, async = true))
        assertEquals(200, (reply.value as Map<*, *>)["code"])
        // distinct folds the repeated Progress events into one.
        assertEquals(listOf("Start", "Progress", "Success"), eventTypes().distinct())
        assertTrue(host.events.all { it.first == "vendor.example/vendor_pdf_file_upload_event" })
        // The event before Success is the last Progress, whose totalSize is the string 5000.
        assertEquals("5000", (host.events[host.events.size - 2].second as Map<*, *>)["totalSize"])
    }

    @Test
    fun uploadData() {
        initOss()
        val data = "bytes from Dart".toByteArray()
        // The data goes as a ByteArray, the form in which Dart bytes arrive.
        val reply = host.call("uploadData", mapOf(Pair("objectKey", "d.txt"), Pair("data", data), Pair("bucket", "demo"), Pair("callbackToServer", mapOf<String, String>())))
        assertEquals(mapOf(Pair("code", 200), Pair("body", null)), reply.value)
        assertArrayEquals(data, oss.objects["/demo/d.txt"])
    }

    @Test
    fun refusedStsAuthorizationFailsTheUpload() {
        // StsServer refuses this authorization with ErrorCode AccessDenied, so no keys are issued
        // and nothing gets stored.
        initOss("Bearer someone else")
        val reply = host.call("uploadFile", upload("a.txt", file(5).path))
        assertTrue(reply.error, reply.error!!.contains("ErrorCode: AccessDenied"))
        assertTrue(oss.objects.isEmpty())
    }

    @Test
    fun badArgumentsAreRefusedBeforeUploading() {
        initOss()
        val path = file(5).path
        for (async in listOf(false, true)) {
            // Checked both for uploads in the pool and for async ones; $path.missing names no
            // file.
            assertEquals("Error: ObjectKey is empty", host.call("uploadFile", upload("", path, async = async)).error)
            assertEquals("Error: bucket is empty", host.call("uploadFile", upload("a", path, async = async, bucket = "")).error)
            assertEquals("Error: uploaded file not exist", host.call("uploadFile", upload("a", "$path.missing", async = async)).error)
        }
        val data = mapOf(Pair("objectKey", ""), Pair("data", ByteArray(1)), Pair("bucket", "demo"), Pair("callbackToServer", mapOf<String, String>()))
        assertEquals("Error: ObjectKey is empty", host.call("uploadData", data).error)
        // Adding pairs replaces the existing keys, giving objectKey a and an empty bucket.
        assertEquals("Error: bucket is empty", host.call("uploadData", data + Pair("objectKey", "a") + Pair("bucket", "")).error)
        assertTrue(oss.objects.isEmpty())
    }

    /** Uploads whose callback is held by the test's own app server until the test releases it. */
    private fun heldUploads(cancel: String, vararg keys: Pair<String, Boolean>) {
        // arrived reaches 0 once every upload's callback is in; release keeps each callback
        // waiting.
        val arrived = CountDownLatch(keys.size)
        val release = CountDownLatch(1)
        val held = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        held.createContext("/") {
            arrived.countDown()
            release.await()
            it.sendResponseHeaders(200, -1)
        }
        // A cached pool gives every held callback its own thread, so none queues behind another.
        held.executor = Executors.newCachedThreadPool()
        held.start()
        try {
            initOss()
            // OssServer answers a PUT only after its callback returns, so each upload stays in
            // progress while its callback is held.
            val callback = mapOf(Pair("callbackUrl", "http://127.0.0.1:${held.address.port}/"), Pair("callbackBody", "object=\${object}"))
            // send, not call, so every upload is still pending here.
            val replies = keys.map { host.send("uploadFile", upload(it.first, file(5).path, callback, it.second)) }
            // Waits until every upload's bytes have reached OssServer and its callback is held.
            host.idleUntil { arrived.count == 0L }
            // cancelAllUpload receives the same objectKey argument as cancelUpload.
            assertEquals(true, host.call(cancel, mapOf(Pair("objectKey", keys[0].first))).value)
            replies.forEach { reply -> host.idleUntil { reply.done } }
            replies.forEach { assertTrue(it.error, it.error!!.contains("Task is cancelled")) }
            assertEquals(listOf("Start", "Failed"), eventTypes().filter { it != "Progress" }.distinct())
        } finally {
            // Always releases the held callbacks, even when an assertion fails, so held.stop and
            // the handler threads can finish.
            release.countDown()
            held.stop(0)
        }
    }

    @Test
    fun cancelUploadStopsThatUpload() = heldUploads("cancelUpload", Pair("held.txt", true))

    /**
     * One upload in the pool (async false) and one async upload; both must fail.
     */
    @Test
    fun cancelAllUploadStopsEveryUpload() = heldUploads("cancelAllUpload", Pair("pool.txt", false), Pair("async.txt", true))
}
