/*
 * Pins down which tool result strings ResultChecker.isFailureResult counts as failures. These are
 * empty text, certain error-style prefixes, ok false, a non-empty error field, and a failure
 * phrase even under ok true. Plain text, ok true, and a null, empty or empty-object error field
 * count as success.
 */
package app.agent

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ResultCheckerTest {
    @Test
    fun failures() {
        assertTrue(ResultChecker.isFailureResult(""))
        assertTrue(ResultChecker.isFailureResult("__SHIZUKU__:no executor"))
        assertTrue(ResultChecker.isFailureResult("Timeout while waiting"))
        assertTrue(ResultChecker.isFailureResult("""{"ok":false}"""))
        assertTrue(ResultChecker.isFailureResult("""{"error":"no such app"}"""))
        assertTrue(ResultChecker.isFailureResult("""{"error":{"code":404,"message":"not found"}}"""))
        // ok true does not save a result whose text reports that nothing could be clicked.
        assertTrue(ResultChecker.isFailureResult("""{"ok":true,"result":"没有可点击的元素"}"""))
    }

    @Test
    fun successes() {
        assertFalse(ResultChecker.isFailureResult("已打开微信"))
        assertFalse(ResultChecker.isFailureResult("""{"ok":true,"result":"已打开"}"""))
        assertFalse(ResultChecker.isFailureResult("""{"error":null,"result":"完成"}"""))
        assertFalse(ResultChecker.isFailureResult("""{"error":"","data":{"x":1}}"""))
        assertFalse(ResultChecker.isFailureResult("""{"error":{},"result":{"rows":2}}"""))
        assertFalse(ResultChecker.isFailureResult("""{"now":"2026年12月15日 19:00 星期二","date":"2026-12-15"}"""))
    }
}
