/*
 * Keeps one PDFBox document open between method calls and reads text from it. handle opens a file
 * and reports the outcome both as an event and as the reply. setPage and setRect change what later
 * getText and getPages read, and every load resets them to page 1 and the whole page. All reads go
 * through textOf, which picks a whole-page or an area stripper by whether an area is set. The path
 * and password are kept so that setPassword can retry a file that failed to open.
 */
package pdf

import android.app.Activity
import android.graphics.RectF
import app.upload.OssUploadPlugin
import app.upload.UploadEvent.Failed
import app.upload.UploadEvent.Success
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.text.PDFTextStripper
import com.tom_roush.pdfbox.text.PDFTextStripperByArea
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel.Result
import java.io.File

/**
 * Holds at most one open PDF with a current page (1-based) and an optional area on it, in PDF
 * points with the origin at the page's top-left. Text is read on the calling thread.
 */
class PdfPlugin(activity: Activity) {
    private var document: PDDocument? = null
    /**
     * Last path given to open, kept even when that open failed, so setPassword can retry it.
     */
    private var path: String? = null
    private var password: String? = null
    private var page = 1
    private var rect: RectF? = null

    init {
        // PDFBox on Android must be initialised with a context before it loads documents.
        PDFBoxResourceLoader.init(activity.applicationContext)
    }

    object names {
        fun methodOpen() = "open"
        fun methodIsOpen() = "isOpen"
        fun methodGetPageCount() = "getPageCount"
        fun methodClose() = "close"
        fun methodSetPassword() = "setPassword"
        fun methodGetText() = "getText"
        fun methodSetRect() = "setRect"
        fun methodSetPage() = "setPage"
        fun methodGetPages() = "getPages"
    }

    /**
     * Opens "path", with "password" or else the one given to setPassword. As the async upload
     * does, the event is sent before the reply.
     */
    fun handle(call: MethodCall, result: Result, eventSink: EventSink?) {
        val path = call.argument<String>("path")
        if (path == null) {
            result.error(OssUploadPlugin.ERROR_CODE, "path is null", null)
            return
        }
        // Set before loading, so a file that failed to open, for example for lack of a password,
        // stays the one setPassword retries.
        this.path = path
        try {
            // A password in the call wins over the stored one; when both are null, load opens with
            // an empty password.
            load(path, call.argument<String>("password") ?: password)
            eventSink?.success(mapOf(Pair("eventType", Success.name), Pair("filePath", path), Pair("pageCount", getPageCount())))
            result.success(true)
        } catch (e: Exception) {
            // load closed any earlier document before failing, so after a failed open nothing is
            // open.
            eventSink?.success(mapOf(Pair("eventType", Failed.name), Pair("filePath", path), Pair("errorMessage", e.message)))
            result.error(OssUploadPlugin.ERROR_CODE, e.message, null)
        }
    }

    private fun load(path: String, password: String?) {
        close()
        // Throws on a missing file or a wrong password, and document then stays null because close
        // ran first.
        document = PDDocument.load(File(path), password ?: "")
        page = 1
        rect = null
    }

    fun isOpen(): Boolean = document != null

    /**
     * 0 when nothing is open, which makes setPage refuse every page.
     */
    fun getPageCount(): Int = document?.numberOfPages ?: 0

    /**
     * Kept for later opens. When the file last given to open is not open, it is opened with it.
     */
    fun setPassword(call: MethodCall): Boolean {
        password = call.argument<String>("password")
        val path = path
        // Retries only when nothing is open; with another file open the password is just kept. A
        // failing load is swallowed and shows up as false.
        if (!isOpen() && path != null) {
            try {
                load(path, password)
            } catch (e: Exception) {
            }
        }
        return isOpen()
    }

    fun setPage(call: MethodCall): Boolean {
        val page = call.argument<Int>("page")
        // Pages are 1-based: with 2 pages, 3 and 0 are refused and the current page stays as it
        // was.
        if (page == null || page !in 1..getPageCount()) {
            return false
        }
        this.page = page
        return true
    }

    /**
     * A missing side sets the area back to the whole page.
     */
    fun setRect(call: MethodCall): Boolean {
        // Any number type is taken, in the order RectF wants: left, top, right, bottom.
        val sides = listOf("left", "top", "right", "bottom").map { call.argument<Number>(it)?.toFloat() }
        // One missing side also drops an earlier area, so reads go back to the whole page.
        if (sides.contains(null)) {
            rect = null
            return false
        }
        rect = RectF(sides[0]!!, sides[1]!!, sides[2]!!, sides[3]!!)
        return true
    }

    fun getText(): String = document?.let { textOf(it, page) } ?: ""

    /**
     * The caller replies with the list, so result is left alone.
     */
    fun getPages(result: Result): List<String> {
        val document = document ?: return emptyList()
        // Every page is read with the current area, and the current page is left unchanged.
        return (1..document.numberOfPages).map { textOf(document, it) }
    }

    private fun textOf(document: PDDocument, page: Int): String {
        val rect = rect
        // With no area, the plain stripper is limited to this one page; its bounds are 1-based.
        if (rect == null) {
            val stripper = PDFTextStripper()
            stripper.startPage = page
            stripper.endPage = page
            return stripper.getText(document)
        }
        val stripper = PDFTextStripperByArea()
        stripper.addRegion("area", rect)
        // getPage is 0-based, so page 2 reads getPage(1).
        stripper.extractRegions(document.getPage(page - 1))
        return stripper.getTextForRegion("area")
    }

    fun close(): Boolean {
        // false when nothing is open, so a second close answers false.
        val document = document ?: return false
        document.close()
        this.document = null
        return true
    }
}
