package app.resource

import P1.m_2
import T1.e_2
import T2.l_2
import app.regex.j_2
import y3.n_2
import android.content.ContentResolver
import android.content.res.Resources
import android.net.Uri
import java.io.File
import java.nio.ByteBuffer

// -------------------------------------------------------------------------
// UriResolver
// -------------------------------------------------------------------------

class UriResolver(val kind: Int) {
    fun resolve(data: Any, options: m_2): Any? {
        return when (kind) {
            // A kind-0 resolver wraps the byte array without copying it.
            0 -> ByteBuffer.wrap(data as ByteArray)
            1 -> {
                val uri = data as Uri

                if (e_2.d(uri)) {
                    null
                } else if (uri.scheme == null || uri.scheme == "file") {
                    val path = uri.path ?: ""
                    if (j_2.E0(path, '/') && l_2.e0(uri.pathSegments) != null) {
                        if (uri.scheme == "file") {
                            uri.path?.let { File(it) }
                        } else {
                            File(uri.toString())
                        }
                    } else {
                        null
                    }
                } else {
                    null
                }
            }
            2 -> (data as n_2).h
            3 -> {
                val name = options.a
                val id = (data as Number).toInt()
                try {
                    // An id with no resource gives null instead of letting NotFoundException
                    // escape.
                    if (name.resources.getResourceEntryName(id) == null) return null
                } catch (e: Resources.NotFoundException) { return null }
                Uri.parse("${ContentResolver.SCHEME_ANDROID_RESOURCE}://${name.packageName}/$id")
            }
            4 -> {
                val uri = data as Uri
                if (uri.scheme == ContentResolver.SCHEME_ANDROID_RESOURCE &&
                    uri.authority.let { it != null && !j_2.o0(it) } && uri.pathSegments.size == 2
                ) {
                    val authority = uri.authority ?: ""
                    val res = options.a.packageManager.getResourcesForApplication(authority)
                    val type = uri.pathSegments[0]
                    val id = res.getIdentifier(uri.pathSegments[1], type, authority)
                    // getIdentifier returns 0 when nothing matches, which fails with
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
