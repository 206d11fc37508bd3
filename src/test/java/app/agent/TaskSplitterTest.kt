/*
 * Checks TaskSplitter. isSingleTask accepts a lone request but rejects one that chains actions
 * with a sequence word or a comma, and passing false as its second argument makes it answer false.
 * splitActionClauses cuts at punctuation and sequence words, dropping the connectors and a
 * trailing thanks.
 */
package app.agent

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class TaskSplitterTest {
    @Test
    fun oneTaskOrSeveral() {
        assertTrue(TaskSplitter.isSingleTask("今天天气怎么样呀", true))
        assertTrue(TaskSplitter.isSingleTask("打开微信", true))
        assertTrue(TaskSplitter.isSingleTask("帮我打开美团外卖", true))
        assertFalse(TaskSplitter.isSingleTask("打开微信然后给妈妈发消息", true))
        assertFalse(TaskSplitter.isSingleTask("打开高德，导航去公司", true))
        assertFalse(TaskSplitter.isSingleTask("今天天气怎么样呀", false))
    }

    @Test
    fun splitsIntoActionClauses() {
        assertEquals(listOf("打开微信", "给妈妈发消息"), TaskSplitter.splitActionClauses("打开微信，然后给妈妈发消息"))
        assertEquals(listOf("打开淘宝", "搜索耳机", "加购"), TaskSplitter.splitActionClauses("打开淘宝再搜索耳机；最后加购。谢谢"))
    }
}
