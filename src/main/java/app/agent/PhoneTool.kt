package app.agent

import app.assistant.Tool
import app.assistant.ToolSpecDraft
import app.assistant.stringParamsSpec
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * 手机操控工具：每个 kind 一个工具，动作经 [AgentController.bridge]（BridgeClient → CommandRouter
 * phone.control → 无障碍服务）执行，返回其 JSON 结果。
 *  - 0 open_app / 1 call_contact / 2 list_apps / 3 force_stop / 4 open_url / 5 screenshot
 *  - 6 phone_control：任意 phone.control 动作（点击、输入、滑动、读屏……），参数原样转发
 */
class PhoneTool(
    private val kind: Int,
    private val agent: AgentController,
) : Tool {

    companion object {
        val NAMES = listOf("open_app", "call_contact", "list_apps", "force_stop", "open_url", "screenshot", "phone_control")
    }

    override fun getName(): String = NAMES[kind]

    private fun spec(description: String, vararg params: Pair<String, String>, required: List<String> = emptyList()) =
        stringParamsSpec(getName(), description, *params, required = required)

    override fun getDefinition(): ToolSpecDraft = when (kind) {
        0 -> spec("打开手机上的应用。", "text" to "应用名称，如 微信、高德地图", required = listOf("text"))
        1 -> spec(
            "给联系人或号码打电话。", "name" to "联系人姓名", "number" to "电话号码（给出号码时直接拨号）",
            required = listOf("name"),
        )
        2 -> spec("列出手机上可启动的应用。")
        3 -> spec("强行停止一个应用。", "text" to "应用包名", required = listOf("text"))
        4 -> spec("用浏览器打开网址。", "url" to "网址", required = listOf("url"))
        5 -> spec("截取当前屏幕。")
        else -> spec(
            "操作手机屏幕：action 为 open_app、list_apps、input、back、home、recents、click、double_tap、long_press、" +
                "click_text、list_clickable、dump_screen、swipe、scroll、call_number、call_contact、open_url、screen_size、screenshot 之一。",
            "action" to "动作", "text" to "文字、应用名或联系人", "x" to "横坐标", "y" to "纵坐标",
            "direction" to "方向 up/down/left/right", "url" to "网址", "number" to "电话号码",
            required = listOf("action"),
        )
    }

    override suspend fun execute(arguments: JsonObject): String {
        fun arg(k: String) = arguments[k]?.jsonPrimitive?.contentOrNull.orEmpty()
        val bridge = agent.bridge
        val reply = when (kind) {
            0 -> OpenAppTool(bridge, arg("text"))()
            1 -> CallContactAction(agent, Triple(arg("name"), arg("number"), arg("number").isNotBlank()))()
            2 -> bridge?.let { ListAppsRequest(it)() }
            3 -> bridge?.let { ForceStopTool(it, arg("text"))() }
            4 -> bridge?.let { OpenUrlRequest(it, arg("url"))() }
            5 -> bridge?.let { ScreenshotTool(it)() }
            else -> bridge?.send(arguments)
        }
        return (reply as String?).orEmpty()
    }
}
