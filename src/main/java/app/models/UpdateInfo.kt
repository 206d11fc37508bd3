/*
 * Describes an available update: its version, release notes, download URL and file size in bytes.
 */
package app.models

data class UpdateInfo(
    val version: String,
    val releaseNotes: String,
    val downloadUrl: String,
    val fileSizeBytes: Long
)
