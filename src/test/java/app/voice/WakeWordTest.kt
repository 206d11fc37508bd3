/*
 * Checks findWakeWord, which returns the matched name or alias or null, and addressScore, which
 * returns 0 when no name is present.
 */
package app.voice

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class WakeWordTest {
    @Test
    fun wakeWordFound() {
        assertEquals("TorlaNo", findWakeWord("TorlaNo，帮我查一下天气", "TorlaNo"))
        // Fixed aliases of the default name, punctuation and spaces ignored.
        assertEquals("黄蜂", findWakeWord("黄 蜂！在吗", "TorlaNo"))
        assertTrue(addressScore("TorlaNo 今天天气怎么样？", "TorlaNo") >= 3 + 2 + 2)
    }

    @Test
    fun wakeWordNotFound() {
        assertNull(findWakeWord("今天天气不错", "TorlaNo"))
        // A blank name matches nothing, even in text that is only the default name.
        assertNull(findWakeWord("TorlaNo", "  "))
        assertEquals(0, addressScore("今天天气不错", "TorlaNo"))
    }
}
