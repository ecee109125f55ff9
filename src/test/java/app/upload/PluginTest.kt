/*
 * Checks that attaching the plugin registers two method channels and two event channels, and that
 * each upload and cancel method on either method channel is refused until initOss has been called.
 */
package app.upload

import example.Host
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PluginTest {
    @Test
    fun attachesBothChannelsOfEachKind() {
        val host = Host()
        val methodChannels = setOf("vendor.example/vendor_file_upload", "vendor.example/vendor_video_upload")
        assertEquals(methodChannels, host.messenger.methodHandlers.keys)
        assertEquals(setOf("vendor.example/vendor_file_upload_event", "vendor.example/vendor_pdf_file_upload_event"), host.messenger.streamHandlers.keys)
        for (channel in methodChannels) {
            for (method in listOf("uploadFile", "uploadData", "cancelUpload", "cancelAllUpload")) {
                // Host joins code and message, so this is the code Error with the message You must
                // call initOss method first.
                assertEquals("Error: You must call initOss method first", host.call(method, null, channel).error)
            }
        }
    }
}
