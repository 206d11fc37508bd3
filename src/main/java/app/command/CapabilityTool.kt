/*
 * Exposes nine host capabilities as tools, with kind as the index into NAMES. getDefinition builds
 * each tool's spec with string-only parameters. execute turns the kind into a dotted router
 * command and forwards the string arguments. Any kind above 7 takes the pc_remote branch in both
 * when blocks.
 */
package app.command

import app.assistant.Tool
import app.assistant.ToolSpecDraft
import app.assistant.stringParamsSpec
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * 宿主能力工具：每个 kind 把一个工具调用交给 [CommandRouter.execute]，参数原样作为字符串传入。
 * 带 action 参数的工具按 action 选指令（notes.add、pc_remote.status、brain.learn……）。
 */
class CapabilityTool(
    private val kind: Int,
    private val router: () -> CommandRouter,
) : Tool {

    companion object {
        /**
         * The position in this list is the kind, so the order must match the when branches: 0 is
         * get_location and 8 is pc_remote.
         */
        val NAMES = listOf(
            "get_location", "set_reminder", "list_reminders", "notes", "camera_observe",
            "wps_office", "remember", "brain", "pc_remote",
        )
    }

    override fun getName(): String = NAMES[kind]

    /**
     * Every parameter is declared as a string; required names the ones the model must supply.
     */
    private fun spec(description: String, vararg params: Pair<String, String>, required: List<String> = emptyList()) =
        stringParamsSpec(getName(), description, *params, required = required)

    override fun getDefinition(): ToolSpecDraft = when (kind) {
        0 -> spec("获取手机当前位置（经纬度与地址）。")
        1 -> spec("设置提醒，到时通知。", "text" to "提醒内容", "minutes" to "几分钟后提醒", required = listOf("text"))
        2 -> spec("列出待触发的提醒。")
        3 -> spec("笔记：action 为 add（记一条）、list（列出）、del（删除最近一条）。", "action" to "动作", "text" to "笔记内容", required = listOf("action"))
        4 -> spec("用摄像头拍一张照片并描述看到的内容。", "lens" to "front 或 back", "prompt" to "要看什么")
        5 -> spec(
            "生成或打开 WPS 文档：action 为 make_docx、make_ppt、make_xlsx、make_all、read_doc、open_wps 之一。",
            "action" to "动作", "title" to "标题", "content" to "正文", "formats" to "make_all 的格式，如 docx,pptx",
            "path" to "文档路径", required = listOf("action"),
        )
        6 -> spec("把一件事写入长期记忆。", "text" to "要记住的内容", required = listOf("text"))
        7 -> spec(
            "超级大脑：action 为 recall_rules、lessons、learn、backup、remember、restore 之一。",
            "action" to "动作", "topic" to "话题", "situation" to "情境", "cause" to "原因", "fix" to "改法",
            "text" to "内容", required = listOf("action"),
        )
        else -> spec(
            "远程电脑：action 为 status（连接状态）、discover（局域网发现）、send（下发指令）之一。",
            "action" to "动作", "command" to "要电脑执行的指令", required = listOf("action"),
        )
    }

    override suspend fun execute(arguments: JsonObject): String {
        val args = LinkedHashMap<String, String>()
        // Each value becomes its primitive content. JSON null, or an object or array (where
        // jsonPrimitive throws), becomes "". Example: {"minutes": 5} gives "5".
        for ((k, v) in arguments) args[k] = runCatching { v.jsonPrimitive.contentOrNull }.getOrNull() ?: ""
        val action = args["action"].orEmpty()
        // Only kinds 3, 7 and 8 build the command from action; notes with action list becomes
        // notes.list.
        val command = when (kind) {
            0 -> "location.get"
            1 -> "reminder.set"
            2 -> "reminder.list"
            3 -> "notes.$action"
            4 -> "camera.observe"
            5 -> "wps.office"
            6 -> "memory.remember"
            7 -> "brain.$action"
            else -> "pc_remote.$action"
        }
        // router is invoked on each call, and the whole args map, action included, goes with the
        // command.
        return router().execute(command, args)
    }
}
