/*
 * Declares no methods, so holders cast it to AttachmentExportViewModel to call postResult.
 */
package app.attachment;

interface ExportResultSink {
}
