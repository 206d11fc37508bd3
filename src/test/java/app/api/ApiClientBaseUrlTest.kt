/*
 * Checks how ApiClient chooses the platform base URL for getDashboard. Every request is answered
 * by an interceptor that records its URL and returns a fixed dashboard JSON, and each test
 * compares the single recorded URL. The store begins without a stored base URL in the first test.
 */
package app.api

import androidx.test.core.app.ApplicationProvider
import api.LlmClient2
import app.store.KeyValueStore
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The platform base URL: the stored platform_base_url, or the default host; nothing leaves the JVM. */
@RunWith(RobolectricTestRunner::class)
class ApiClientBaseUrlTest {
    private val urls = mutableListOf<String>()
    private val http = LlmClient2(
        OkHttpClient.Builder().addInterceptor { chain ->
            urls += chain.request().url.toString()
            // The fixed values let the tests confirm the body was parsed into ongoing and skills.
            Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body("""{"ongoing":2,"skills":5}""".toResponseBody("application/json".toMediaType())).build()
        }.build()
    )
    private val store = KeyValueStore(ApplicationProvider.getApplicationContext())
    private val api = ApiClient(http, store)

    @Test
    fun usesTheDefaultHostWhenNothingIsStored() = runBlocking {
        val stats = api.getDashboard().getOrThrow()
        assertEquals(listOf("https://acme.example/api/dashboard"), urls)
        assertEquals(2, stats.ongoing)
        assertEquals(5, stats.skills)
    }

    @Test
    fun usesTheStoredBaseUrl() = runBlocking {
        // Surrounding spaces in the stored value are trimmed before the path is appended.
        store.put("platform_base_url", " https://platform.test ")
        api.getDashboard().getOrThrow()
        assertEquals(listOf("https://platform.test/api/dashboard"), urls)
    }

    @Test
    fun replacesAStoredLocalAddressWithTheDefaultAndStoresIt() = runBlocking {
        // A stored private-network address is not used: the default host is requested and also
        // written back to the store.
        store.put("platform_base_url", "http://192.168.1.20:8080")
        api.getDashboard().getOrThrow()
        assertEquals(listOf("https://acme.example/api/dashboard"), urls)
        assertEquals("https://acme.example", store.get("platform_base_url"))
    }
}
