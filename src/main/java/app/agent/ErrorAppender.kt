package app.agent

import app.data.chat.ChatMessage

internal class ErrorAppender(
    private val error: Throwable,
    private val kind: Int
) : (Any?) -> Any? {
    override fun invoke(msg: Any?): Any? = when (kind) {
        // Blank content is replaced by the error text, otherwise the error is appended. The message
        // stops streaming in both cases.
        0 -> (msg as ChatMessage).let {
            it.copy(
                content = if (it.content.isBlank()) "出错了：${error.message ?: "未知"}" else "${it.content}\n\n[出错] ${error.message ?: "未知"}",
                streaming = false
            )
        }

        else -> (msg as ChatMessage).copy(
            content = "${msg.content}\n\n[自主推进出错] ${error.message ?: "未知"}"
        )
    }
}
