/*
 * Exercises LlmClient.streamChat against a local chat-completions server and, for the provider
 * rules, against an OkHttp interceptor that answers in-process. Each test builds an EngineConfig
 * and calls streamChat with the shared one-message history. It then checks the assembled reply
 * (content, reasoning, finish reason, tool calls) and what the server recorded: request bodies and
 * Authorization headers. Each server is closed by use when its block ends, so tests share no
 * server state.
 */
package api

import config.EngineConfig
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LlmClientTest {
    /**
     * One user message reused by every test; request checks expect its content as the first
     * element of "messages".
     */
    private val msgs = listOf(LlmMessage("user", "你好"))

    @Test
    fun streamedContentIsAssembledAndEachDeltaHandedOn() = runBlocking {
        // Five chunks: a role-only delta with empty content, two text pieces, a reasoning-only
        // delta and a final empty delta carrying finish reason "stop".
        ChatCompletionsServer { listOf(ChatCompletionsServer.chunk("""{"role":"assistant","content":""}"""),
            ChatCompletionsServer.text("你好，"), ChatCompletionsServer.text("我在。"),
            ChatCompletionsServer.chunk("""{"reasoning_content":"想一想"}"""), ChatCompletionsServer.chunk("{}", "stop")) }.use { s ->
            val seen = ArrayList<String>()
            // baseUrl ends with a slash here and the request still reaches the server; the
            // callback records only deltas whose content is non-null.
            val r = LlmClient(LlmClient2()).streamChat(EngineConfig(apiKey = "sk-test", baseUrl = s.baseUrl + "/"), msgs, null) {
                it.content?.let(seen::add)
            }.getOrThrow()
            // Content is the text deltas joined in arrival order; the reasoning delta adds nothing
            // to it.
            assertEquals("你好，我在。", r.content)
            assertEquals("想一想", r.reasoning)
            assertEquals("stop", r.finishReason)
            // The empty string from the role chunk is handed on, so empty content still reaches
            // the callback, while the reasoning-only and final chunks do not.
            assertEquals(listOf("", "你好，", "我在。"), seen)
            val req = s.requests.single()
            assertEquals("true", req["stream"]!!.jsonPrimitive.content)
            // With no model in the config the request carries the default model name.
            assertEquals("deepseek-chat", req["model"]!!.jsonPrimitive.content)
            assertEquals("你好", req["messages"]!!.jsonArray[0].jsonObject["content"]!!.jsonPrimitive.content)
            // A null tools list leaves the "tools" key out of the body entirely rather than
            // sending it as null.
            assertFalse(req.containsKey("tools"))
            // The key goes out as a bearer token, and exactly one request was made.
            assertEquals("Bearer sk-test", s.authorizations.single())
        }
    }

    @Test
    fun toolCallChunksMergeByIndex() = runBlocking {
        // Fragments for indices 0 and 1 arrive interleaved; later fragments carry only argument
        // text, which is appended to the call with the same index, e.g. index 1 becomes
        // "{\"text\":" followed by "\"微信\"}".
        ChatCompletionsServer { listOf(
            ChatCompletionsServer.chunk("""{"tool_calls":[{"index":0,"id":"a","type":"function","function":{"name":"get_current_time","arguments":""}}]}"""),
            ChatCompletionsServer.chunk("""{"tool_calls":[{"index":1,"id":"b","type":"function","function":{"name":"open_app","arguments":"{\"text\":"}}]}"""),
            ChatCompletionsServer.chunk("""{"tool_calls":[{"index":0,"function":{"arguments":"{}"}}]}"""),
            ChatCompletionsServer.chunk("""{"tool_calls":[{"index":1,"function":{"arguments":"\"微信\"}"}}]}"""),
            ChatCompletionsServer.chunk("{}", "tool_calls"),
        ) }.use { s ->
            val tool = ToolSpec(function = FunctionSpec("get_current_time"))
            // baseUrl has no trailing slash here, unlike the first test, and the request still
            // arrives.
            val r = LlmClient(LlmClient2()).streamChat(EngineConfig(apiKey = "k", baseUrl = s.baseUrl), msgs, listOf(tool)) {}.getOrThrow()
            assertEquals("tool_calls", r.finishReason)
            // Calls come out ordered by index, not by when their last fragment arrived.
            assertEquals(listOf("a", "b"), r.toolCalls.map { it.id })
            assertEquals(listOf("get_current_time", "open_app"), r.toolCalls.map { it.function.name })
            // Index 0 starts with empty arguments and ends as "{}" after its second fragment.
            assertEquals(listOf("{}", "{\"text\":\"微信\"}"), r.toolCalls.map { it.function.arguments })
            // Only the one offered tool is serialized, wrapped with type "function".
            val sent = s.requests.single()["tools"]!!.jsonArray.single().jsonObject
            assertEquals("function", sent["type"]!!.jsonPrimitive.content)
            assertEquals("get_current_time", sent["function"]!!.jsonObject["name"]!!.jsonPrimitive.content)
        }
    }

    @Test
    fun aPlainJsonAnswerIsTakenAsAWhole() = runBlocking {
        // With streamed = false the single string is the whole reply body; the client takes the
        // message and finish_reason from choices[0].
        ChatCompletionsServer(streamed = false) { listOf(
            """{"choices":[{"index":0,"message":{"role":"assistant","content":"整段回答","tool_calls":[{"id":"t1","type":"function","function":{"name":"get_current_time","arguments":"{}"}}]},"finish_reason":"tool_calls"}]}"""
        ) }.use { s ->
            var events = 0
            // baseUrl already carries the completions path, and the call still succeeds with
            // exactly one request.
            val r = LlmClient(LlmClient2()).streamChat(EngineConfig(apiKey = "k", baseUrl = s.baseUrl + "/chat/completions"), msgs, null) { events++ }.getOrThrow()
            assertEquals("整段回答", r.content)
            assertEquals("tool_calls", r.finishReason)
            assertEquals("get_current_time", r.toolCalls.single().function.name)
            // The callback fires once, handing on the whole message as a single event.
            assertEquals(1, events)
            assertEquals(1, s.requests.size)
        }
    }

    @Test
    fun aPlainJsonAnswerKeepsEachToolCall() = runBlocking {
        ChatCompletionsServer(streamed = false) { listOf(
            """{"choices":[{"index":0,"message":{"role":"assistant","content":"","tool_calls":[{"id":"t1","type":"function","function":{"name":"get_current_time","arguments":"{}"}},{"id":"t2","type":"function","function":{"name":"open_app","arguments":"{\"text\":\"微信\"}"}}]},"finish_reason":"tool_calls"}]}"""
        ) }.use { s ->
            val r = LlmClient(LlmClient2()).streamChat(EngineConfig(apiKey = "k", baseUrl = s.baseUrl + "/chat/completions"), msgs, null) {}.getOrThrow()
            // Both entries of the message's tool_calls survive, in order, with their arguments
            // untouched.
            assertEquals(listOf("t1", "t2"), r.toolCalls.map { it.id })
            assertEquals(listOf("{}", "{\"text\":\"微信\"}"), r.toolCalls.map { it.function.arguments })
        }
    }

    @Test
    fun anErrorObjectFailsTheCall() = runBlocking {
        // An error object is sent in place of a completion chunk.
        ChatCompletionsServer { listOf("""{"error":{"message":"invalid key","code":401}}""") }.use { s ->
            val r = LlmClient(LlmClient2()).streamChat(EngineConfig(apiKey = "k", baseUrl = s.baseUrl), msgs, null) {}
            // The call returns a failed Result instead of throwing, and its message includes the
            // server's error text.
            assertTrue(r.exceptionOrNull()!!.message!!.contains("invalid key"))
        }
    }

    /** The request each provider setting gives; answered inside OkHttp, so nothing leaves the machine. */
    private fun requestFor(config: EngineConfig): Pair<String, JsonObject> = runBlocking {
        var url = ""
        var body: JsonObject? = null
        // The interceptor never calls chain.proceed: it records the URL, parses the request body
        // and returns a 200 whose body holds only the stream's end marker, so streamChat completes
        // without any network call.
        val http = OkHttpClient.Builder().addInterceptor { chain ->
            val req = chain.request()
            url = req.url.toString()
            body = Json.parseToJsonElement(Buffer().also { req.body!!.writeTo(it) }.readUtf8()).jsonObject
            Response.Builder().request(req).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body("data: [DONE]\n".toResponseBody()).build()
        }.build()
        // LlmClient2 takes the injected OkHttpClient here; the other tests use its no-argument
        // form.
        LlmClient(LlmClient2(http)).streamChat(config, msgs, null) {}.getOrThrow()
        // body!! holds because the interceptor has run before streamChat returns.
        url to body!!
    }

    @Test
    fun providerRules() {
        // No baseUrl is set, so the URL is the provider's default endpoint with
        // "/chat/completions" appended.
        val (zUrl, z) = requestFor(EngineConfig(provider = "zhipu", apiKey = "k"))
        assertEquals("https://open.bigmodel.cn/api/paas/v4/chat/completions", zUrl)
        assertEquals("glm-5.1", z["model"]!!.jsonPrimitive.content)
        // This provider gets an explicit disabled thinking block plus max_tokens 2048 and
        // temperature 0.7.
        assertEquals("disabled", z["thinking"]!!.jsonObject["type"]!!.jsonPrimitive.content)
        assertEquals(2048, z["max_tokens"]!!.jsonPrimitive.content.toInt())
        assertEquals(0.7, z["temperature"]!!.jsonPrimitive.content.toDouble(), 0.0)

        // The provider string is given in mixed case and still selects its own rules.
        val (oUrl, o) = requestFor(EngineConfig(provider = "OpenAI", apiKey = "k"))
        assertEquals("https://api.openai.com/v1/chat/completions", oUrl)
        assertEquals("gpt-5.5", o["model"]!!.jsonPrimitive.content)
        // For this provider, temperature and max_tokens are left out and the token limit goes
        // under max_completion_tokens instead.
        assertNull(o["temperature"])
        assertNull(o["max_tokens"])
        assertEquals(2048, o["max_completion_tokens"]!!.jsonPrimitive.content.toInt())
        assertNull(o["thinking"])

        val (_, k) = requestFor(EngineConfig(provider = "moonshot", apiKey = "k"))
        assertEquals("kimi-k2.6", k["model"]!!.jsonPrimitive.content)
        // The provider's default model disables thinking and drops temperature; naming another
        // model in the next request removes thinking and restores temperature 0.7, so the rule
        // depends on the model, not only on the provider.
        assertEquals("disabled", k["thinking"]!!.jsonObject["type"]!!.jsonPrimitive.content)
        assertNull(k["temperature"])
        val (_, k8) = requestFor(EngineConfig(provider = "moonshot", model = "moonshot-v1-8k", apiKey = "k"))
        assertNull(k8["thinking"])
        assertEquals(0.7, k8["temperature"]!!.jsonPrimitive.content.toDouble(), 0.0)

        // An unrecognised provider string falls back to the same default model as the first test.
        val (dUrl, d) = requestFor(EngineConfig(provider = "unknown", apiKey = "k"))
        assertEquals("https://api.deepseek.com/v1/chat/completions", dUrl)
        assertEquals("deepseek-chat", d["model"]!!.jsonPrimitive.content)

        // An explicit baseUrl wins over the provider's default, and its trailing slash does not
        // double the slash before "chat/completions".
        val (qUrl, _) = requestFor(EngineConfig(provider = "qwen", apiKey = "k", baseUrl = "http://127.0.0.1:9/compat/v1/"))
        assertEquals("http://127.0.0.1:9/compat/v1/chat/completions", qUrl)
    }

    @Test
    fun keysPerProviderFallBackToTheSharedKey() = runBlocking {
        ChatCompletionsServer { listOf(ChatCompletionsServer.text("ok")) }.use { s ->
            val client = LlmClient(LlmClient2())
            // The per-provider entry in apiKeys takes precedence over apiKey.
            client.streamChat(EngineConfig(provider = "deepseek", apiKeys = mapOf("deepseek" to "own"), apiKey = "shared", baseUrl = s.baseUrl), msgs, null) {}.getOrThrow()
            // A blank per-provider entry (only a space) counts as absent, so the shared key is
            // used.
            client.streamChat(EngineConfig(provider = "deepseek", apiKeys = mapOf("deepseek" to " "), apiKey = "shared", baseUrl = s.baseUrl), msgs, null) {}.getOrThrow()
            assertEquals(listOf("Bearer own", "Bearer shared"), s.authorizations)
            // With no key at all the call fails before sending anything, since the request count
            // stays at two.
            val none = client.streamChat(EngineConfig(apiKey = "", baseUrl = s.baseUrl), msgs, null) {}
            assertTrue(none.isFailure)
            assertEquals(2, s.requests.size)
        }
    }
}
