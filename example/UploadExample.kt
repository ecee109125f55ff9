// The start: plays the Flutter engine and the Dart app. It starts the OSS and STS stand-ins,
// attaches the plugin and sends the calls of -Dcalls (default example/calls.json) in order,
// printing each call, the events it brings and its reply. Run: mvn -q test -Dtest=UploadExample
package example

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.oss.OssServer
import stubs.oss.StsServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UploadExample {
    /**
     * Only /sts requests carrying exactly this authorization get keys, so the calls file must send
     * the same value; OssServer checks signatures against the keys this server issued.
     */
    private val sts = StsServer(AUTHORIZATION)
    private val oss = OssServer(sts)

    @Test
    fun run() {
        val host = Host()
        // A relative -Dcalls path is read from the working directory.
        val calls = JSONArray(File(System.getProperty("calls") ?: "example/calls.json").readText())
        val pending = ArrayList<Pair<String, Host.Reply>>()
        var printed = 0
        for (i in 0 until calls.length()) {
            val call = calls.getJSONObject(i)
            val method = call.getString("method")
            // A call with no arguments object sends null arguments.
            val arguments = call.optJSONObject("arguments")?.let { value("", it) }
            println("> $method ${arguments ?: ""}")
            val reply = host.send(method, arguments, call.optString("channel", Host.FILE_CHANNEL))
            // "await": false leaves the reply to come later, so that a cancel can follow the upload.
            pending.add(Pair(method, reply))
            // On an awaited call, every pending reply is waited for in send order: an upload sent
            // without await and then an awaited cancel print the upload's events and reply first.
            if (call.optBoolean("await", true)) {
                for ((sent, waited) in pending) {
                    host.idleUntil { waited.done }
                    // Only events that arrived since the last print are shown, under the reply
                    // they came before.
                    host.events.drop(printed).forEach { println("  event on ${it.first}: ${it.second}") }
                    printed = host.events.size
                    println("  $sent -> ${waited.error ?: waited.value}")
                }
                pending.clear()
            }
        }
        oss.stop()
        sts.stop()
    }

    /** As Dart sends them: objects as maps, "data" as its UTF-8 bytes, and the stand-ins' URLs. */
    private fun value(key: String, value: Any): Any = when {
        // Each member is converted with its own key, so a data string nested at any depth still
        // becomes bytes.
        value is JSONObject -> value.keys().asSequence().associateWith { value(it, value.get(it)) }
        value is String && key == "data" -> value.toByteArray()
        value is String -> value.replace("\$oss", oss.url).replace("\$sts", "${sts.url}/sts").replace("\$callback", "${sts.url}/callback")
        else -> value
    }

    companion object {
        const val AUTHORIZATION = "Bearer example-app"
    }
}
