package app.agent

import api.Delta
import app.assistant.AssistantPhase
import app.models.StatusMessage
import kotlinx.coroutines.flow.update

/** 流式 delta 监听器，将 token 推入会话记录及悬浮球 UI。 */
class DeltaHandler(
    internal val viewModel: AgentController,
    internal val turnId: Long,
    internal val messageId: Long,
) : (Delta) -> Unit {
    override fun invoke(delta: Delta) {
        // Each content token goes to the turn transcript and the message. It is added to
        // workContent only while workActive is set and wpsDone is not.
        delta.content?.let { token ->
            viewModel.chat.appendText(turnId, token)
            viewModel.updateMessage(messageId, token)
            // Mirror into the live workContent while work is active and not yet done.
            if (viewModel.state.value.workActive && !viewModel.state.value.wpsDone) {
                viewModel.state.update { it.copy(workContent = it.workContent + token) }
            }
        }
        // Blank reasoning is dropped. Otherwise a type 3 status is posted, and the orb shows fixed
        // placeholder text, not the thought.
        delta.reasoningContent?.takeIf(String::isNotBlank)?.let { thought ->
            viewModel.chat.postStatus(turnId, StatusMessage(content = thought, type = 3))
            // Reflect model reasoning on the floating orb + flip to Thinking.
            viewModel.state.update {
                it.copy(orbStatus = AssistantPhase.Thinking, currentThinking = "正在思考…")
            }
        }
        // 只有真正拿到了文本才切换到说话状态。 (A stream names the role in its first chunk only.)
        if (delta.content?.isNotBlank() == true) {
            // This runs after the reasoning branch, so a delta carrying both kinds of text ends in
            // Speaking.
            viewModel.state.update { it.copy(orbStatus = AssistantPhase.Speaking) }
        }
    }
}
