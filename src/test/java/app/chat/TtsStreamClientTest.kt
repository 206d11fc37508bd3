/*
 * Tests TtsStreamClient.synthesizeToBytes against TtsSseServer: joining the audio chunks, an error
 * code, and a blank TTS key. Each test opens its own server, and use closes it.
 */
package app.chat

import config.EngineConfig
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class TtsStreamClientTest {
    /**
     * The LLM and TTS keys differ, so the apiKeys check proves that the TTS key is the one sent.
     */
    private val config = EngineConfig(apiKey = "llm-key", ttsApiKey = "tts-key")

    @Test
    fun chunksAreJoinedUntilTheEndCode() = runBlocking {
        TtsSseServer().use { server ->
            val audio = TtsStreamClient(server.httpClient()).synthesizeToBytes(config, "你好，世界", null).getOrThrow()
            // The chunk after code 20000000 is ignored.
            assertEquals("你好，世界", audio.decodeToString())
            // Exactly one request was made, and its header carried the TTS key.
            assertEquals(listOf<String?>("tts-key"), server.apiKeys)
        }
    }

    @Test
    fun errorCodeFailsWithTheServerMessage() = runBlocking {
        TtsSseServer().use { server ->
            server.errorCode = 45000001
            val result = TtsStreamClient(server.httpClient()).synthesizeToBytes(config, "你好", null)
            assertTrue(result.isFailure)
            assertTrue(result.exceptionOrNull()!!.message!!.contains("quota exceeded"))
        }
    }

    @Test
    fun blankTtsKeyFailsWithoutARequest() = runBlocking {
        TtsSseServer().use { server ->
            val result = TtsStreamClient(server.httpClient()).synthesizeToBytes(config.copy(ttsApiKey = ""), "你好", null)
            assertTrue(result.isFailure)
            // An empty texts list shows that no request reached the server.
            assertTrue(server.texts.isEmpty())
        }
    }
}
