// Stands in for the app's STS endpoint, which issues temporary OSS credentials, and for the app
// server that answers OSS upload callbacks. Neither can be had here.
package stubs.oss

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/**
 * GET /sts issues fresh keys to a caller whose authorization header is the one given here;
 * POST /callback answers with JSON holding what it received.
 */
class StsServer(private val authorization: String) {
    class Credentials(val secret: String, val token: String)

    /** By AccessKeyId, every key pair issued so far. */
    val issued = ConcurrentHashMap<String, Credentials>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/sts") { respond(it, issue(it.requestHeaders.getFirst("authorization"))) }
        server.createContext("/callback") {
            val received = JSONObject().put("method", it.requestMethod).put("contentType", it.requestHeaders.getFirst("Content-Type"))
            respond(it, received.put("body", String(it.requestBody.readBytes())))
        }
        server.executor = Executors.newCachedThreadPool()
        server.start()
    }

    private fun issue(authorization: String?): JSONObject {
        if (authorization != this.authorization) {
            return JSONObject().put("StatusCode", 403).put("ErrorCode", "AccessDenied").put("ErrorMessage", "authorization $authorization is refused")
        }
        // Issued keys are kept for good, never expiring or being revoked, unlike STS credentials.
        val id = "STS.${UUID.randomUUID()}"
        val credentials = Credentials(UUID.randomUUID().toString(), UUID.randomUUID().toString())
        issued[id] = credentials
        return JSONObject().put("StatusCode", 200).put("AccessKeyId", id).put("AccessKeySecret", credentials.secret)
            .put("SecurityToken", credentials.token).put("Expiration", "2030-01-01T00:00:00Z")
    }

    private fun respond(exchange: HttpExchange, json: JSONObject) {
        val body = json.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    fun stop() = server.stop(0)
}
