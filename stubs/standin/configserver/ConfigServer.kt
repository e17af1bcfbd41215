// Stand-in for the remote configuration server, which can't be had here. It serves
// GET ...?configuration_scopes=<scope>&... on 127.0.0.1 (a free port) with
// {"configurations": {<scope>: <JSON>}} for each requested scope it holds. The scopes start from
// the JSON files in stubs/config/ (on the class path as /config/<scope>.json). The SDK is pointed
// at it by the system property URL_PROPERTY (read by ConfigurationManager).
package standin.configserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.JsonPrimitive

class ConfigServer {
    private val scopes = ConcurrentHashMap<String, String>()
    private val requests = AtomicInteger()
    private var server: HttpServer? = null
    private var port = 0

    @Volatile
    var lastQuery: Map<String, List<String>> = emptyMap()
        private set

    /** The number of requests answered since start. */
    val requestCount: Int
        get() = requests.get()

    /** The configuration endpoint, to be set as [URL_PROPERTY]. */
    val url: String
        get() = "http://127.0.0.1:${server!!.address.port}$PATH"

    init {
        BUNDLED_SCOPES.forEach { scope -> scopes[scope] = bundledScope(scope) }
    }

    /** Starts on a free port; a start after [stop] takes the same port, so earlier clients reach it again. */
    fun start(): ConfigServer {
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        http.createContext(PATH) { exchange -> answer(exchange) }
        http.start()
        server = http
        port = http.address.port
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /** Serves [json] (sent as is, so it may be anything) for [scope] from now on. */
    fun setScope(scope: String, json: String) {
        scopes[scope] = json
    }

    /** Leaves [scope] out of every later response. */
    fun removeScope(scope: String) {
        scopes.remove(scope)
    }

    private fun answer(exchange: HttpExchange) {
        val query = parseQuery(exchange.requestURI.rawQuery)
        lastQuery = query
        // Counted after lastQuery is set, so a reader that sees the count sees this query.
        requests.incrementAndGet()
        val held = query["configuration_scopes"].orEmpty().distinct()
            .mapNotNull { scope -> scopes[scope]?.let { "${JsonPrimitive(scope)}: $it" } }
        val body = """{"configurations": {${held.joinToString(", ")}}}""".toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    private fun parseQuery(rawQuery: String?): Map<String, List<String>> {
        val result = LinkedHashMap<String, MutableList<String>>()
        rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.forEach { item ->
            val key = URLDecoder.decode(item.substringBefore('='), "UTF-8")
            val value = URLDecoder.decode(item.substringAfter('=', ""), "UTF-8")
            result.getOrPut(key) { mutableListOf() }.add(value)
        }
        return result
    }

    companion object {
        /** The system property that points the SDK's configuration fetch at a server. */
        const val URL_PROPERTY = "adsmanager.config.url"
        const val PATH = "/v1/configurations"
        val BUNDLED_SCOPES = listOf("ads-sdk", "wild-mediation")

        /** The JSON of stubs/config/<scope>.json. */
        fun bundledScope(scope: String): String =
            ConfigServer::class.java.getResource("/config/$scope.json")!!.readText()
    }
}
