/*
 * Immutable snapshot of agent state, grouped as orb phase and volume, activity flags, a search
 * query with results split by type, and work title, content and files.
 */
package app.agent

import app.assistant.AssistantPhase

data class AgentState(
    val orbStatus: AssistantPhase,
    val volume: Float,
    val busy: Boolean,
    val phoneTaskActive: Boolean,
    val currentThinking: String?,
    val searchActive: Boolean,
    val searchQuery: String?,
    val searchType: SearchType,
    val searchResults: List<Any>,
    val searchImages: List<Any>,
    val searchVideos: List<Any>,
    val searchMusic: List<Any>,
    val workActive: Boolean,
    val workTitle: String,
    val workContent: String,
    val workFiles: List<Any>,
    val wpsDone: Boolean,
)
