/*
 * Finishes onboarding once the user submits the account form: it registers or logs in, stores the
 * onboarding answers, writes them as memory lines, and turns on the chosen plugins. The `invoke`
 * step reads every Compose state it holds at call time. If registration fails, it shows an error
 * and returns early. Otherwise each later step runs in its own `runCatching`, so a failing save,
 * append or plugin call is dropped and the steps after it still run. `completion` is reached only
 * on the success path, after `syncProfile` and `reload` have been attempted.
 */
package app.login

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.onboarding.AgeSection
import app.plugin.PluginManager
import app.config.PluginRepository

/**
 * 注册/登录后保存引导页设置、写入记忆并启用插件，最后回调 completion。
 */
internal class OnboardingSetupLambda(
    private val memoryDimensions: MutableState<Set<String>>,
    private val completion: (String, Boolean) -> Unit,
    private val aiName: String,
    private val repository: PluginManager,
    private val platformAccount: String,
    private val phoneNumber: String,
    private val passwordState: MutableState<String>,
    private val codeState: MutableState<String>,
    private val loadingFlag: MutableState<Boolean>,
    private val codeSentFlag: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val navigator: MutableIntState,
    private val accountService: PluginRepository,
    private val userDetailsState: MutableState<String>,
    private val workNoteState: MutableState<Set<String>>,
    private val preferencesState: MutableState<Set<String>>,
    private val workRhythmState: MutableState<Set<String>>,
    private val agentUsagesState: MutableState<Set<String>>,
    private val ageState: MutableState<Int>,
    private val occupationState: MutableState<String>,
    private val communicationStyleState: MutableState<String>,
    private val proactiveMemoryFlag: MutableState<Boolean>,
    private val periodicReviewFlag: MutableState<Boolean>,
    private val sensitiveProtectionFlag: MutableState<Boolean>,
    private val memoryDensityState: MutableState<String>,
    private val agentRoleState: MutableState<String>,
    private val relationshipState: MutableState<String>,
    private val proactiveContactState: MutableState<String>,
    private val memoryToggle: MutableState<Boolean>,
    private val voiceToggle: MutableState<Boolean>,
    private val weatherToggle: MutableState<Boolean>,
    private val locationToggle: MutableState<Boolean>,
    private val onboardingSettings: MutableState<OnboardingSettings?>
) {
    // Suspends through the calls it makes, so it must run from a coroutine. The states should
    // already hold the user's final choices, since each `.value` is read when its line runs.
    suspend operator fun invoke() {
        // 调用本身抛出的异常与接口返回的失败统一成一个 Result
        val accountResult = runCatching {
            repository.memoryEngine.register(
                platformAccount,
                phoneNumber,
                passwordState.value,
                codeState.value.trim()
            )
        }.getOrElse { Result.failure(it) }
        // The loading flag is cleared before the branch, so the spinner stops on both success and
        // failure.
        loadingFlag.value = false
        val failure = accountResult.exceptionOrNull()
        // On failure the code-sent flag is reset and `navigator` is passed with page 0 to
        // `AgeSection.scrollToPage`, so the user must request a code again. A null exception
        // message falls back to "注册或登录失败".
        if (failure != null) {
            codeSentFlag.value = false
            errorMessage.value = failure.message ?: "注册或登录失败"
            AgeSection.scrollToPage(navigator, 0)
            return
        }
        // From here on, failures are swallowed one step at a time; a failed `saveAiName` does not
        // stop the call-name or profile saves.
        runCatching {
            accountService.saveAiName(aiName)
        }
        runCatching {
            val details = userDetailsState.value.trim()
            // A blank entry becomes "主人". Otherwise the trimmed text is capped at 24 characters,
            // so "  Alex  " is stored as "Alex".
            val callName = if (details.isBlank()) "主人" else details
            accountService.preferences.putString("user_call_name", callName.trim().take(24))
        }
        runCatching {
            accountService.saveProfile()
        }
        runCatching {
            accountService.preferences.putBoolean("onboarding_done", true)
        }
        // The lines are collected first and appended one by one later, so the memory store
        // receives them in this order.
        val recordLines = mutableListOf<String>()
        recordLines.add("平台账号名：$platformAccount")
        // Digits 4 to 7 are masked: "13812345678" becomes "138****5678". A number shorter than
        // 7 characters is kept as it is, since replaceRange would throw on it.
        recordLines.add("账号手机号：${if (phoneNumber.length >= 7) phoneNumber.replaceRange(3, 7, "****") else phoneNumber}")
        // The basic-info line is written only if at least one of age, `occupationState` or
        // `workNoteState` is filled. The age label is used only inside this block.
        if (ageState.value > 0 ||
            !occupationState.value.isBlank() ||
            workNoteState.value.isNotEmpty()
        ) {
            val basicItems = mutableListOf<String>()
            if (ageState.value > 0) {
                // Ages of 70 and up collapse to one label: 35 gives "年龄=35 岁", while 75 gives
                // "年龄=70 岁以上". A value of 0 or below means not given.
                basicItems.add("年龄=${if (ageState.value >= 70) "70 岁以上" else ageState.value.toString() + " 岁"}")
            } else {
                basicItems.add("年龄=未透露")
            }
            if (!occupationState.value.isBlank()) {
                basicItems.add("性别=${occupationState.value}")
            }
            if (workNoteState.value.isNotEmpty()) {
                basicItems.add("性格=${workNoteState.value.joinToString("、")}")
            }
            recordLines.add("主人的基本情况：${basicItems.joinToString("；")}")
        }
        if (preferencesState.value.isNotEmpty()) {
            recordLines.add(
                "主人的沟通偏好（回答时务必遵守，这是硬约束）：${preferencesState.value.joinToString("、")}"
            )
        }
        val communicationStyle = communicationStyleState.value
        // The rhythm line needs `communicationStyleState` or `workRhythmState`. The two parts are
        // joined with "；" when both are present.
        if (!communicationStyle.isBlank() || workRhythmState.value.isNotEmpty()) {
            val rhythmItems = mutableListOf<String>()
            if (!communicationStyle.isBlank()) {
                rhythmItems.add("作息=$communicationStyle")
            }
            if (workRhythmState.value.isNotEmpty()) {
                rhythmItems.add("工作节奏=${workRhythmState.value.joinToString("、")}")
            }
            recordLines.add(
                "主人的作息与节奏：${rhythmItems.joinToString("；")}（据此判断何时适合主动联系、何时别打扰）"
            )
        }
        // The next four lines are always written, each with an on/off or "未指定" wording, so the
        // memory states the user's choice even when a feature is off.
        recordLines.add("希望长期记住的维度：" + if (memoryDimensions.value.isEmpty()) "未指定（不主动记）" else memoryDimensions.value.joinToString("、"))
        recordLines.add("主动记录偏好：" + if (proactiveMemoryFlag.value) "开（发现新偏好直接记，不用用户说「记住这个」）" else "关")
        recordLines.add("定期复盘：" + if (periodicReviewFlag.value) "开（每天整理一次要点）" else "关")
        recordLines.add("敏感保护：" + if (sensitiveProtectionFlag.value) "开（健康/财务/情感等敏感内容只存本地，不上传）" else "关")
        val densityText = memoryDensityState.value
        // Only "精简" and "详尽" get their own description; any other value, blank included, gets the
        // default "偏好 + 重要事件".
        val densityDescription = if (densityText == "精简") {
            "只记关键偏好，不记琐事"
        } else if (densityText == "详尽") {
            "尽量都记，包括细节"
        } else {
            "偏好 + 重要事件"
        }
        recordLines.add("记忆密度：${densityText}（$densityDescription）")
        recordLines.add("AI 名称：$aiName")
        recordLines.add("Agent 角色定位：${agentRoleState.value}")
        if (agentUsagesState.value.isNotEmpty()) {
            recordLines.add("Agent 主要用途（按优先级）：${agentUsagesState.value.joinToString("、")}")
        }
        val relationship = relationshipState.value
        // Any relationship value outside the three listed, blank included, falls to the
        // collaboration wording.
        val relationshipDescription = when (relationship) {
            "像助理" -> "简洁执行导向，少寒暄"
            "像家人" -> "耐心体贴，会多提醒"
            "像朋友" -> "平等随意，可以闲聊打岔"
            else -> "并肩协作，多给建议"
        }
        recordLines.add("关系定位：${relationship}（$relationshipDescription）")
        val proactiveContact = proactiveContactState.value
        // Written only when non-blank. The exact value "不要主动" also gets the reply-only note.
        if (!proactiveContact.isBlank()) {
            recordLines.add(
                "主动联系偏好：$proactiveContact" + if (proactiveContact == "不要主动") "（只在我开口时才回话）" else ""
            )
        }
        // `String.format("%s", …)` returns the string unchanged. The fallback to "主人" matches the
        // saved call name but without the 24-character cap.
        recordLines.add("主人希望被称呼为：${String.format("%s", userDetailsState.value.trim().let { if (it.isBlank()) "主人" else it })}")
        // Unlike the basic-info line, this summary keeps the raw age, so 75 shows as "75 岁" here.
        val ageSummary = if (ageState.value > 0) "${ageState.value} 岁" else "年龄未透露"
        val personalitySummary = if (workNoteState.value.isEmpty()) "未填" else workNoteState.value.joinToString("、")
        val communicationSummary = if (preferencesState.value.isNotEmpty()) preferencesState.value.joinToString("、") else "未填"
        val roleSummary = agentRoleState.value
        val usageSummary = if (agentUsagesState.value.isEmpty()) "未指定" else agentUsagesState.value.joinToString("、")
        val relationshipSummary = relationshipState.value
        val proactiveSummary = proactiveContactState.value.let { if (it.isBlank()) "未指定" else it }
        val dimensionSummary = if (memoryDimensions.value.isNotEmpty()) memoryDimensions.value.joinToString("、") else "未指定"
        val densitySummary = memoryDensityState.value
        val proactiveMemorySummary = if (proactiveMemoryFlag.value) "开" else "关"
        val callNameSummary = userDetailsState.value.trim().let { if (it.isBlank()) "主人" else it }
        // Repeats the main choices as one compact line. Unset fields show "未填" or "未指定", so every
        // key is always present.
        recordLines.add(
            "引导页配置（首次安装时用户的选择，回答时请遵守）：" + ageSummary +
                "；性格=" + personalitySummary +
                "；沟通=" + communicationSummary +
                "；角色=" + roleSummary +
                "；用途=" + usageSummary +
                "；关系=" + relationshipSummary +
                "；主动=" + proactiveSummary +
                "；记忆维度=" + dimensionSummary +
                "；记忆密度=" + densitySummary +
                "；主动记录=" + proactiveMemorySummary +
                "；称呼=" + callNameSummary
        )
        // Each line is appended separately with the "onboarding" tag, so one failed append loses
        // only that line.
        val recordsToSave = recordLines.toList()
        for (recordLine in recordsToSave) {
            runCatching {
                repository.behaviorTracker.appendMemory(recordLine, "onboarding")
            }
        }
        // This extra instruction is added only when dimensions were chosen; with none, the earlier
        // "未指定（不主动记）" line stands alone.
        if (memoryDimensions.value.isNotEmpty()) {
            runCatching {
                repository.behaviorTracker.appendMemory(
                    "请重点观察并长期积累这些方面：" + memoryDimensions.value.joinToString("、") +
                        "。未列出的方面不要主动打听。（来自引导页第 3 步设置）",
                    "onboarding"
                )
            }
        }
        // The memory toggle enables two ids. For example, memory plus weather gives ["memory",
        // "emotion-core", "weather"]. With every toggle off, `getPlugins` still runs, with an
        // empty list.
        val pluginFlags = mutableListOf<String>()
        if (memoryToggle.value) {
            pluginFlags.add("memory")
            pluginFlags.add("emotion-core")
        }
        if (voiceToggle.value) {
            pluginFlags.add("voice")
        }
        if (weatherToggle.value) {
            pluginFlags.add("weather")
        }
        if (locationToggle.value) {
            pluginFlags.add("location")
        }
        runCatching {
            repository.getPlugins(pluginFlags)
        }
        // installSkin applies the ability page's skin and companion choice and swallows its own
        // failures, so the profile sync, the reload and completion always follow.
        AgeSection.installSkin(accountService, onboardingSettings, repository)
        // The profile is synced and the manager reloaded after the plugins and skin are set, so
        // the reload reflects them.
        runCatching {
            repository.syncProfile()
        }
        runCatching {
            repository.reload()
        }
        // The flag passed is always true here, because every later failure was swallowed after
        // registration succeeded.
        completion.invoke(aiName, true)
    }
}
