/*
 * Runs AgentController end to end over the local chat-completions server, whose replies come from
 * answer, a small rule set keyed on the last message and the offered tools. controller wires a
 * fresh KeyValueStore to that server, sendInput starts a turn, and awaitIdle polls the
 * controller's state until the turn has finished. The tests then read the chat store, the recorded
 * requests and the state, and each calls shutdown at its end.
 */
package app.agent

import androidx.test.core.app.ApplicationProvider
import api.ChatCompletionsServer
import api.LlmClient
import api.LlmClient2
import app.assistant.AssistantPhase
import app.config.PluginRepository
import app.data.chat.ChatRole
import app.data.chat.ChatSession
import app.store.KeyValueStore
import app.tools.AppTool
import java.time.LocalDate
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AgentControllerTest {
    /**
     * Reads a message's role and throws if the key is missing.
     */
    private fun role(m: JsonObject) = m["role"]!!.jsonPrimitive.content

    /** Like the LLM stand-in: a tool call when the user names an offered tool, the tool's result after it, else an echo. */
    private fun answer(req: JsonObject): List<String> {
        val messages = req["messages"]!!.jsonArray.map { it.jsonObject }
        val last = messages.last()
        // A tool result as the last message means the model is answering a finished call: the
        // result is echoed with a prefix in 6-character text chunks, with no finish chunk.
        if (role(last) == "tool") {
            return "结果：${last["content"]!!.jsonPrimitive.content}".chunked(6).map(ChatCompletionsServer::text)
        }
        // Otherwise the latest user message decides: the first offered tool whose name appears
        // inside it is called.
        val user = messages.last { role(it) == "user" }["content"]!!.jsonPrimitive.content
        val tool = req["tools"]?.jsonArray?.map { it.jsonObject["function"]!!.jsonObject["name"]!!.jsonPrimitive.content }
            ?.firstOrNull { user.contains(it) }
        // One assistant chunk carrying a single call with fixed id "call_1" and empty arguments,
        // followed by a "tool_calls" finish.
        if (tool != null) {
            return listOf(ChatCompletionsServer.chunk(
                """{"role":"assistant","tool_calls":[{"index":0,"id":"call_1","type":"function","function":{"name":"$tool","arguments":"{}"}}]}"""
            ), ChatCompletionsServer.chunk("{}", "tool_calls"))
        }
        // No tool matched: the user text is echoed inside a fixed phrase in 3-character chunks,
        // ending with "stop".
        return "你说的是「$user」。".chunked(3).map(ChatCompletionsServer::text) + ChatCompletionsServer.chunk("{}", "stop")
    }

    private fun controller(server: ChatCompletionsServer): AgentController {
        // base_url and api_key in this store are how the controller's LLM calls reach the local
        // server.
        val store = KeyValueStore(ApplicationProvider.getApplicationContext())
        store.put("base_url", server.baseUrl)
        store.put("api_key", "sk-local")
        return AgentController(LlmClient(LlmClient2()), ChatSession(), PluginRepository(store), null)
    }

    private fun AgentController.awaitIdle() = runBlocking {
        // The first 50 ms delay lets the turn begin, so the idle state before the turn is not
        // taken for its end; the loop then waits for busy false and phase Idle, and fails after 10
        // seconds.
        withTimeout(10_000) {
            delay(50)
            while (state.value.busy || state.value.orbStatus != AssistantPhase.Idle) delay(20)
        }
    }

    @Test
    fun aTypedTurnStreamsTheReplyIntoTheChatAndEndsIdle() {
        ChatCompletionsServer(reply = ::answer).use { server ->
            val agent = controller(server)
            agent.addTool(AppTool(1))
            // The set is synchronized because the collector coroutine adds to it while the test
            // thread later reads it.
            val phases = java.util.Collections.synchronizedSet(HashSet<AssistantPhase>())
            agent.scope.launch { agent.state.collect { phases += it.orbStatus } }
            // awaitIdle afterwards waits for the streamed reply and the end of the turn.
            runBlocking { agent.sendInput("今天过得怎么样") }
            agent.awaitIdle()

            val messages = agent.chat.store.messages.value
            assertEquals(listOf(ChatRole.USER, ChatRole.ASSISTANT), messages.map { it.role })
            assertEquals("今天过得怎么样", messages[0].content)
            assertEquals("你说的是「今天过得怎么样」。", messages[1].content)
            // The assistant message is no longer marked streaming once the turn ends.
            assertFalse(messages[1].streaming)
            assertEquals("你说的是「今天过得怎么样」。", agent.lastSpokenText)
            // Speaking was reached at some point in the turn, even though the final phase is Idle.
            assertTrue(AssistantPhase.Speaking in phases)
            val req = server.requests.single()
            assertEquals("true", req["stream"]!!.jsonPrimitive.content)
            // A chat line: SkillRouter offers no tools for it.
            assertEquals(null, req["tools"])
            agent.shutdown()
        }
    }

    @Test
    fun aToolCallTurnRunsTheTimeToolAndReportsItsResult() {
        ChatCompletionsServer(reply = ::answer).use { server ->
            val agent = controller(server)
            agent.addTool(AppTool(1))
            agent.addTool(AppTool(0))
            // The input names the tool, so answer returns a call first and the echoed result
            // second, which makes two requests.
            runBlocking { agent.sendInput("请用 get_current_time 看看现在几点") }
            agent.awaitIdle()

            assertEquals(2, server.requests.size)
            val second = server.requests[1]["messages"]!!.jsonArray.map { it.jsonObject }
            // In the second request the assistant call sits just before the tool result, and the
            // two are linked by "call_1".
            val call = second[second.size - 2]
            assertEquals("assistant", role(call))
            assertEquals("call_1", call["tool_calls"]!!.jsonArray[0].jsonObject["id"]!!.jsonPrimitive.content)
            val result = second.last()
            assertEquals("tool", role(result))
            assertEquals("call_1", result["tool_call_id"]!!.jsonPrimitive.contentOrNull)
            // The result carries today's date in the test's default zone.
            assertTrue(result["content"]!!.jsonPrimitive.content.contains("\"date\":\"${LocalDate.now()}\""))

            val reply = agent.chat.store.messages.value.last()
            assertEquals(ChatRole.ASSISTANT, reply.role)
            // The final reply is answer's echo of the tool result, whose JSON starts with a "now"
            // field.
            assertTrue(reply.content, reply.content.startsWith("结果：{\"now\":\""))
            assertFalse(agent.state.value.busy)
            agent.shutdown()
        }
    }
}
