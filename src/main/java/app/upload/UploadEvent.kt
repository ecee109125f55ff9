/*
 * Event types, sent by name as eventType on the upload event sink.
 */
package app.upload

enum class UploadEvent {
    Start,
    Progress,
    Success,
    Failed
}
