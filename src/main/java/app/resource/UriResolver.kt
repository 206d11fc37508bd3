/*
 * Converts a piece of request data into another form, chosen once by the constructor's kind. Kind
 * 0 wraps a byte array in a ByteBuffer, 1 turns an absolute file path URI into a File, 2 gives an
 * HttpUrl's string, and 3 builds an android.resource URI from a resource id. Kind 4 rewrites a
 * named android.resource URI into its numeric-id form, and any other kind parses a string as a
 * Uri. A null result means the input does not fit that kind; data of the wrong type fails its
 * cast.
 */
package app.resource

import coil.request.Options
import coil.util.isAssetUri
import okhttp3.HttpUrl
import android.content.ContentResolver
import android.content.res.Resources
import android.net.Uri
import java.io.File
import java.nio.ByteBuffer

// -------------------------------------------------------------------------
// UriResolver
// -------------------------------------------------------------------------

class UriResolver(val kind: Int) {
    fun resolve(data: Any, options: Options): Any? {
        return when (kind) {
            0 -> ByteBuffer.wrap(data as ByteArray)
            1 -> {
                val uri = data as Uri

                // Asset URIs, as judged by coil's isAssetUri, are never turned into a File.
                if (isAssetUri(uri)) {
                    null
                } else if (uri.scheme == null || uri.scheme == "file") {
                    val path = uri.path ?: ""
                    if (path.startsWith('/') && uri.pathSegments.firstOrNull() != null) {
                        if (uri.scheme == "file") {
                            uri.path?.let { File(it) }
                        } else {
                            // With no scheme the whole URI string is used as the path.
                            File(uri.toString())
                        }
                    } else {
                        null
                    }
                } else {
                    null
                }
            }
            2 -> (data as HttpUrl).toString()
            3 -> {
                val name = options.context
                val id = (data as Number).toInt()
                try {
                    // An id with no entry name, either null or a thrown NotFoundException, yields
                    // null instead of a URI that would fail later.
                    if (name.resources.getResourceEntryName(id) == null) return null
                } catch (e: Resources.NotFoundException) { return null }
                Uri.parse("${ContentResolver.SCHEME_ANDROID_RESOURCE}://${name.packageName}/$id")
            }
            4 -> {
                val uri = data as Uri
                if (uri.scheme == ContentResolver.SCHEME_ANDROID_RESOURCE &&
                    uri.authority.let { it != null && !it.isBlank() } && uri.pathSegments.size == 2
                ) {
                    val authority = uri.authority ?: ""
                    // getResourcesForApplication throws if no installed package matches the
                    // authority.
                    val res = options.context.packageManager.getResourcesForApplication(authority)
                    val type = uri.pathSegments[0]
                    val id = res.getIdentifier(uri.pathSegments[1], type, authority)
                    // getIdentifier returns 0 for an unknown name, which check turns into an
                    // IllegalStateException.
                    check(id != 0) { "Invalid android.resource URI: $uri" }
                    Uri.parse("${ContentResolver.SCHEME_ANDROID_RESOURCE}://${authority}/$id")
                } else {
                    null
                }
            }
            else -> Uri.parse(data as String)
        }
    }
}
