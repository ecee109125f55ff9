// Stands in for the Alibaba Cloud OSS service, which can't be had here: path-style PUT of an
// object, signed with keys that the STS stand-in issued, and the upload callback.
package stubs.oss

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class OssServer(private val sts: StsServer) {
    /** By "/<bucket>/<key>", the body of every object stored. */
    val objects = ConcurrentHashMap<String, ByteArray>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { put(it) }
        server.executor = Executors.newCachedThreadPool()
        server.start()
    }

    private fun put(exchange: HttpExchange) {
        val resource = exchange.requestURI.path
        val body = exchange.requestBody.readBytes()
        val headers = exchange.requestHeaders
        val accessKeyId = headers.getFirst("Authorization").orEmpty().removePrefix("OSS ").substringBefore(':')
        val credentials = sts.issued[accessKeyId]
        // Only a signed PUT is accepted; OSS also serves GET, DELETE and multipart calls, all
        // refused here with AccessDenied.
        if (exchange.requestMethod != "PUT" || credentials == null || headers.getFirst("x-oss-security-token") != credentials.token ||
            headers.getFirst("Authorization") != "OSS $accessKeyId:${sign(exchange, credentials.secret)}") {
            val error = "<Error><Code>AccessDenied</Code><Message>The request signature we calculated does not match</Message>" +
                "<RequestId>${System.nanoTime()}</RequestId><HostId>127.0.0.1</HostId></Error>"
            return respond(exchange, 403, error.toByteArray())
        }
        objects[resource] = body
        val etag = MessageDigest.getInstance("MD5").digest(body).joinToString("") { "%02X".format(it) }
        exchange.responseHeaders.add("ETag", "\"$etag\"")
        // The SDK sends "{}" for an empty callbackToServer: no callbackUrl, no callback.
        val param = JSONObject(String(Base64.getDecoder().decode(headers.getFirst("x-oss-callback") ?: "e30=")))
        if (!param.has("callbackUrl")) {
            return respond(exchange, 200, ByteArray(0))
        }
        val (bucket, key) = resource.removePrefix("/").split('/', limit = 2)
        val callbackBody = param.optString("callbackBody").replace("\${bucket}", bucket).replace("\${object}", key)
            .replace("\${size}", body.size.toString()).replace("\${etag}", etag)
        // Unlike OSS, the callback request carries no signature of its own, and its reply is
        // passed back unchecked.
        val connection = URL(param.getString("callbackUrl")).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", param.optString("callbackBodyType", "application/x-www-form-urlencoded"))
        connection.outputStream.use { it.write(callbackBody.toByteArray()) }
        respond(exchange, 200, connection.inputStream.use { it.readBytes() })
    }

    private fun sign(exchange: HttpExchange, secret: String): String {
        val headers = exchange.requestHeaders
        val ossHeaders = headers.filterKeys { it.lowercase().startsWith("x-oss-") }
            .map { "${it.key.lowercase()}:${it.value.first()}\n" }.sorted().joinToString("")
        // The resource signed is just the path; OSS also appends sub-resources such as ?acl.
        val toSign = "${exchange.requestMethod}\n${headers.getFirst("Content-MD5").orEmpty()}\n" +
            "${headers.getFirst("Content-Type").orEmpty()}\n${headers.getFirst("Date")}\n$ossHeaders${exchange.requestURI.path}"
        val mac = Mac.getInstance("HmacSHA1")
        mac.init(SecretKeySpec(secret.toByteArray(), "HmacSHA1"))
        return Base64.getEncoder().encodeToString(mac.doFinal(toSign.toByteArray()))
    }

    private fun respond(exchange: HttpExchange, status: Int, body: ByteArray) {
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    fun stop() = server.stop(0)
}
