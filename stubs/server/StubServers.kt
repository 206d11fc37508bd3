// Stand-in servers for the tests and the start, on this machine only (127.0.0.1). Not the real
// services: each computes its answers from the request and from small data files. The JVM maps the
// fixed host names the code uses to 127.0.0.1 through stubs/hosts (-Djdk.net.hosts.file) and trusts
// target/stub-tls.p12 (made by aar.sh with keytool) for https.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/** One route: answers the exchange, or returns false to let the next route try. */
fun interface StubRoute {
    fun handle(ex: HttpExchange, host: String, path: String): Boolean
}

object StubServers {
    /** The platform API, the LLM, the ASR endpoint and the PC gateway listen here (the app's settings point at it). */
    const val LOCAL_PORT = 3723
    /** The loopback address the stand-ins listen on (-Dstub.ip, default 127.0.0.1; target/hosts maps the names to it). */
    val ip: String get() = System.getProperty("stub.ip") ?: "127.0.0.1"
    val localBaseUrl get() = "http://$ip:$LOCAL_PORT"

    private val routes = mutableListOf<StubRoute>()
    private var started = false

    /**
     * Starts the servers once per JVM; later calls only add [extra] routes in front. Robolectric's
     * sandbox loads its own copy of these classes, so the servers and the handler they call are kept
     * JVM-wide (in the system properties, under JDK types): each start() hands the servers to the
     * copy it runs in, the one whose routes and state the running test sees.
     */
    @Synchronized
    fun start(vararg extra: StubRoute) {
        extra.reversed().forEach { routes.add(0, it) }
        if (!started) {
            started = true
            routes += listOf(PcGatewayStub, WebStub, PlatformStub, LlmStub, TtsStub, AsrStub)
        }
        val props = System.getProperties()
        synchronized(props) {
            props[HANDLER] = HttpHandler { ex -> dispatch(ex) }
            if (props[SERVERS] == null) props[SERVERS] = createServers()
        }
        PcGatewayStub.startDiscovery()
    }

    private const val HANDLER = "stubs.server.handler"
    private const val SERVERS = "stubs.server.servers"

    private fun createServers(): List<HttpServer> {
        val servers = mutableListOf<HttpServer>()
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        // Another JVM on this machine (a test run of another checkout) may hold the ports: wait up
        // to two minutes for it to end.
        val deadline = System.currentTimeMillis() + 120_000
        val local = generateSequence { runCatching { HttpServer.create(InetSocketAddress(ip, LOCAL_PORT), 64) } }
            .onEach { if (it.isFailure && System.currentTimeMillis() < deadline) Thread.sleep(500) }
            .first { it.isSuccess || System.currentTimeMillis() >= deadline }.getOrThrow()
        servers += local
        runCatching { HttpServer.create(InetSocketAddress(ip, 80), 64) }.getOrNull()?.let { servers += it }
        tlsContext()?.let { ctx ->
            runCatching { HttpsServer.create(InetSocketAddress(ip, 443), 64) }.getOrNull()?.let {
                it.httpsConfigurator = HttpsConfigurator(ctx); servers += it
            }
        }
        servers.forEach { s ->
            s.executor = pool
            s.createContext("/") { ex -> (System.getProperties()[HANDLER] as HttpHandler).handle(ex) }
            s.start()
        }
        return servers
    }

    private fun dispatch(ex: HttpExchange) {
        try {
            val host = (ex.requestHeaders.getFirst("Host") ?: "127.0.0.1").substringBefore(':')
            val path = ex.requestURI.path
            if (routes.none { it.handle(ex, host, path) }) send(ex, 404, """{"error":"not found: $path"}""")
        } catch (e: Throwable) {
            runCatching { send(ex, 500, """{"error":"${e.javaClass.simpleName}"}""") }
        } finally {
            ex.close()
        }
    }

    private fun tlsContext(): SSLContext? {
        val file = File(System.getProperty("javax.net.ssl.trustStore") ?: return null)
        if (!file.isFile) return null
        val pass = (System.getProperty("javax.net.ssl.trustStorePassword") ?: "changeit").toCharArray()
        val ks = KeyStore.getInstance("PKCS12").apply { FileInputStream(file).use { load(it, pass) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, pass) }
        return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
    }

    fun body(ex: HttpExchange): String = ex.requestBody.readBytes().toString(Charsets.UTF_8)

    fun send(ex: HttpExchange, code: Int, text: String, type: String = "application/json; charset=utf-8") {
        val bytes = text.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
    }

    /** Starts a streamed response; write lines with [sse] and close the exchange when done. */
    fun startStream(ex: HttpExchange, type: String = "text/event-stream; charset=utf-8") {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(200, 0)
    }

    fun sse(ex: HttpExchange, data: String) {
        ex.responseBody.write("data: $data\n\n".toByteArray(Charsets.UTF_8))
        ex.responseBody.flush()
    }
}
