/*
 * Drives the PDF methods through Host on the file channel, using two-page PDFs written into a
 * temporary folder for each test. The tests cover replies before and after open, choosing pages
 * and an area, and failed opens with their events and the kept password.
 */
package pdf

import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.encryption.AccessPermission
import com.tom_roush.pdfbox.pdmodel.encryption.StandardProtectionPolicy
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import example.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PdfPluginTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * A full-width band 100 points tall at the top: text drawn at y 750 sits 792 - 750 = 42 points
     * from the top of a default page, inside it, while text at y 100 is 692 points from the top,
     * outside it.
     */
    private val top = mapOf(Pair("left", 0), Pair("top", 0), Pair("right", 612), Pair("bottom", 100))

    /** Two pages, each with "<name> top" near the top and "<name> bottom" near the bottom. */
    private fun pdf(password: String? = null): String {
        val file = folder.newFile()
        PDDocument().use { document ->
            for (name in listOf("First", "Second")) {
                val page = PDPage()
                document.addPage(page)
                PDPageContentStream(document, page).use {
                    it.beginText()
                    it.setFont(PDType1Font.HELVETICA, 12f)
                    // Measured from the page's bottom-left corner.
                    it.newLineAtOffset(50f, 750f)
                    it.showText("$name top")
                    // The offset is relative to the line start, so the bottom text sits at y 750 -
                    // 650 = 100.
                    it.newLineAtOffset(0f, -650f)
                    it.showText("$name bottom")
                    it.endText()
                }
            }
            // The user password opens the file; owner is the owner password.
            if (password != null) document.protect(StandardProtectionPolicy("owner", password, AccessPermission()))
            document.save(file)
        }
        return file.path
    }

    @Test
    fun opensReadsAndCloses() {
        val host = Host()
        for (method in listOf("isOpen", "getPageCount", "getText", "setPage", "getPages", "close")) {
            // With nothing open, each of these is expected to answer false, getPageCount and
            // getText included.
            assertEquals(false, host.call(method).value)
        }
        val path = pdf()
        assertEquals(true, host.call("open", mapOf(Pair("path", path))).value)
        // Exactly one event, on the file event channel, sent before the reply.
        assertEquals(listOf(Pair("vendor.example/vendor_file_upload_event", mapOf(Pair("eventType", "Success"), Pair("filePath", path), Pair("pageCount", 2)))), host.events)
        assertEquals(true, host.call("isOpen").value)
        assertEquals(2, host.call("getPageCount").value)
        val text = host.call("getText").value as String
        // With no area set only page 1 is read, so nothing from the second page appears.
        assertTrue(text, text.contains("First top") && text.contains("First bottom") && !text.contains("Second"))
        assertEquals(true, host.call("close").value)
        assertEquals(false, host.call("isOpen").value)
        assertEquals(false, host.call("close").value)
    }

    @Test
    fun pagesAndArea() {
        val host = Host()
        host.call("open", mapOf(Pair("path", pdf())))
        // The document has 2 pages, so 2 is taken and 3 and 0 are refused, leaving page 2 current.
        assertEquals(true, host.call("setPage", mapOf(Pair("page", 2))).value)
        assertEquals(false, host.call("setPage", mapOf(Pair("page", 3))).value)
        assertEquals(false, host.call("setPage", mapOf(Pair("page", 0))).value)
        assertEquals(true, host.call("setRect", top).value)
        // Only the top band of page 2.
        assertEquals("Second top", (host.call("getText").value as String).trim())
        // getPages uses the area on every page.
        assertEquals(listOf("First top", "Second top"), (host.call("getPages").value as List<*>).map { (it as String).trim() })
        // Dropping bottom answers false and clears the area, so the whole of page 2 is read.
        assertEquals(false, host.call("setRect", top - "bottom").value)
        val text = host.call("getText").value as String
        assertTrue(text, text.contains("Second top") && text.contains("Second bottom"))
        // A new open goes back to the first page and the whole page.
        host.call("setRect", top)
        // The new open resets the plugin to page 1 with no area.
        host.call("open", mapOf(Pair("path", pdf())))
        assertTrue((host.call("getText").value as String).contains("First bottom"))
    }

    @Test
    fun openFailuresAndPassword() {
        val host = Host()
        assertEquals("Error: path is null", host.call("open", mapOf<String, Any>()).error)
        val missing = File(folder.root, "missing.pdf").path
        // The error message is expected to name the missing file.
        assertTrue(host.call("open", mapOf(Pair("path", missing))).error!!.contains("missing.pdf"))
        val locked = pdf("secret")
        val reply = host.call("open", mapOf(Pair("path", locked)))
        assertTrue(reply.error!!.contains("password"))
        val failed = host.events.last().second as Map<*, *>
        // The reply is "code: message", and the event carries the message alone, so the prefix is
        // removed before comparing.
        assertEquals(listOf("Failed", locked, reply.error!!.removePrefix("Error: ")), listOf(failed["eventType"], failed["filePath"], failed["errorMessage"]))
        // A wrong password leaves nothing open, so the reply is false.
        assertEquals(false, host.call("setPassword", mapOf(Pair("password", "wrong"))).value)
        // Retries the locked file, the last path given to open.
        assertEquals(true, host.call("setPassword", mapOf(Pair("password", "secret"))).value)
        assertEquals(2, host.call("getPageCount").value)
        // The password is kept for later opens, and one given to open goes before it.
        assertEquals(true, host.call("open", mapOf(Pair("path", locked))).value)
        // A password given to open wins over the correct one stored by setPassword.
        assertTrue(host.call("open", mapOf(Pair("path", locked), Pair("password", "wrong"))).error != null)
    }
}
