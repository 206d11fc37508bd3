/*
 * Exercises ToolCallTracker, which records each call's tool name, arguments and result. It counts
 * consecutive failures of the same normalized call, keeps a set of failed tools, and holds a
 * window of the eight most recent call keys and failure flags.
 */
package app.agent

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ToolCallTrackerTest {
    private val fail = """{"ok":false,"error":"未找到"}"""
    private val ok = """{"ok":true,"result":"已打开"}"""

    @Test
    fun repeatedFailuresOfTheSameCallCountUpAndASuccessResets() {
        val t = ToolCallTracker()
        t.record("open_app", """{"text":"微信","x":1}""", fail)
        // Key order and surrounding spaces in values do not matter, so this counts as a repeat of
        // the first call.
        t.record("open_app", """{"x":1, "text":" 微信 "}""", fail)
        assertEquals(2, t.repeatCount)
        assertTrue(t.repeatCount >= t.threshold)
        assertTrue("open_app" in t.failedTools)
        // Different arguments start a new run at 1; a success then resets the count to 0 and
        // removes the tool from failedTools.
        t.record("open_app", """{"text":"QQ"}""", fail)
        assertEquals(1, t.repeatCount)
        t.record("open_app", """{"text":"QQ"}""", ok)
        assertEquals(0, t.repeatCount)
        assertFalse("open_app" in t.failedTools)
    }

    @Test
    fun readingTheScreenDoesNotClearAPhoneControlFailure() {
        val t = ToolCallTracker()
        t.record("phone_control", """{"action":"click_text","text":"发送"}""", fail)
        // A successful dump_screen leaves the failure in place; only the successful click clears
        // it.
        t.record("phone_control", """{"action":"dump_screen"}""", ok)
        assertTrue("phone_control" in t.failedTools)
        t.record("phone_control", """{"action":"click_text","text":"发送"}""", ok)
        assertFalse("phone_control" in t.failedTools)
    }

    @Test
    fun theWindowKeepsTheLastEightCalls() {
        val t = ToolCallTracker()
        // Even i fails and odd i succeeds; after ten records the first two have dropped out, so
        // the window runs from i=2 to i=9.
        repeat(10) { i -> t.record("t", """{"i":$i}""", if (i % 2 == 0) fail else ok) }
        assertEquals(8, t.recentKeys.size)
        assertEquals(8, t.recentResults.size)
        assertEquals("t|i=2", t.recentKeys.first())
        assertEquals("t|i=9", t.recentKeys.last())
        // recentResults holds true for a failed call, so the window starts with i=2's failure.
        assertEquals(listOf(true, false, true, false, true, false, true, false), t.recentResults.toList())
        // buildKey sorts the keys, trims string values and joins them as name=value with "&";
        // arguments that are not JSON are only trimmed.
        assertEquals("t|a=1&b=x", ToolCallTracker.buildKey("t", """{"b":" x ","a":1}"""))
        assertEquals("t|not json", ToolCallTracker.buildKey("t", " not json "))
    }
}
