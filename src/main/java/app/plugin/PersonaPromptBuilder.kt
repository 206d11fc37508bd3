/*
 * Builds the companion persona prompt from stored settings, or returns null when companion mode is
 * inactive, settings are disabled, or the persona is blank.
 */
package app.plugin

internal class PersonaPromptBuilder(private val s: PluginManager) : suspend () -> String? {
    suspend fun run(): String? {
        if (!s.companionActive.value) return null
        val c = s.settingsStore
        if (!c.enabled.value) return null
        val p = c.profile.value; if (p.persona.isBlank()) return null
        // The profile name and persona text are inserted verbatim.
        return "【伴侣人设】你现在就是「" + p.name + "」——用户的 AI 伴侣。请以这个身份自然陪伴用户，仍使用你全部的能力与工具去帮助他：" + p.persona + "\n【全局边界】可以有温度和想象力，但任何事实、实时数据、工具结果、文件/任务状态都不得编造；不确定就说不确定。\n【称呼】日常用户主动来问时，不要每次先叫用户名字；只有你主动联系、用户明确要求、或重要情感时刻才偶尔称呼一次。"
    }

    override suspend fun invoke(): String? = run()
}
