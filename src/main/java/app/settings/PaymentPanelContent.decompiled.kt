/*
 * Renders one of three settings panels as a Compose content lambda that receives a composer and
 * change flags directly. The kind field picks the branch: a column of three payment options bound
 * to a string state, a voice tuning column whose sliders and buttons feed a map state and a status
 * state, or a row of option chips for a skill setting item. Each branch builds its layout nodes by
 * hand. It computes a measure policy, starts a reusable node, creates or reuses it, and sets the
 * policy, locals, key hash and modifier. It then emits the children and ends the node. Click and
 * change handlers are kept in remembered slots inside replace groups, so later recompositions can
 * read them back.
 */
package app.settings

import androidx.compose.foundation.BackgroundKt
import androidx.compose.foundation.layout.PaddingKt
import androidx.compose.foundation.layout.SizeKt
import app.hotspot.ui.StateActionLambda
import app.hotspot.ui.StateSetterLambda
import app.member.MemberState
import app.models.VoiceTuning
import app.skill.SkillConfigItem
import app.startup.ActionFunction
import app.startup.FlowLambda
import app.startup2.ButtonKt
import app.startup2.ColorScheme
import app.startup2.LocalColorScheme
import app.startup2.LocalTypography
import app.startup2.SliderKt
import app.startup2.TextKt
import app.startup2.Typography
import app.theme.ThemeColors
import compose.KeyHashUpdater
import draw.ClipKt
import graphics.GraphicsDefaults
import layout.Arrangement
import layout.BoxKt
import layout.ColumnKt
import layout.RowKt
import layout.RowScopeInstance
import layout.SpacedArrangement
import node.NodeSetters
import runtime.Applier
import runtime.ComposerDefaults
import runtime.ComposerImpl
import runtime.MutableState
import runtime.Updater
import shape.CornerShapes
import ui.Alignments
import ui.ComposedModifierKt
import ui.EmptyModifier

/**
 * Compose content lambdas. [kind] selects the body: 0 is the payment method card,
 * 1 the voice tuning panel and any other value the option chips of a skill setting.
 */
class PaymentPanelContent : (Any?, Any?, Any?) -> Any? {
    /**
     * Branch selector read on every invoke: 0 gives payment options, 1 gives voice tuning, and any
     * other value gives option chips.
     */
    @JvmField
    val kind: Int

    /**
     * Main state that the branch reads and writes: a String payment key for kind 0, a map from
     * parameter key to Float for kind 1, and a map from item key to String for the chips branch.
     */
    @JvmField
    val state: MutableState<*>

    /**
     * Second input whose type depends on kind: a MemberState whose balance is shown for kind 0, a
     * MutableState holding the status string for kind 1, and a SkillConfigItem for the chips
     * branch. Checked casts in invoke throw ClassCastException if the type does not match the
     * kind.
     */
    @JvmField
    val memberState: Any?

    constructor(state: MutableState<*>, memberState: MutableState<*>) {
        // The two-state constructor always yields the voice tuning panel, so memberState is the
        // status string state here.
        kind = 1
        this.state = state
        this.memberState = memberState
    }

    /**
     * General constructor. The caller must pass a memberState whose type matches kind, because
     * nothing checks it until invoke casts it.
     */
    constructor(memberState: Any?, state: MutableState<*>, kind: Int) {
        this.kind = kind
        this.memberState = memberState
        this.state = state
    }

    /**
     * The scope argument is unused. composerArg must be a ComposerImpl and changedArg a Number, or
     * the casts throw. Every branch returns Unit.
     */
    override fun invoke(scope: Any?, composerArg: Any?, changedArg: Any?): Any? {
        val empty = ComposerDefaults.EMPTY
        val emptyModifier = EmptyModifier.INSTANCE
        when (kind) {
            0 -> {
                val composer = composerArg as ComposerImpl
                val changed = (changedArg as Number).toInt()
                // When the change flags masked by 0x11 equal 16 and the composer reports it can
                // skip, the card is skipped and its previous output is kept. Otherwise the whole
                // card is emitted again.
                if ((changed and 0x11) == 16 && composer.isSkipping()) {
                    composer.skipToGroupEnd()
                } else {
                    val modifier = PaddingKt.padding(emptyModifier, 8f)
                    // Column policy stacks the children from the top and aligns them to the start
                    // edge.
                    val measurePolicy = ColumnKt.columnMeasurePolicy(Arrangement.top, Alignments.start, composer, 0)
                    val hash = composer.compoundKeyHash
                    val locals = composer.currentLocals()
                    val materialized = ComposedModifierKt.materialize(composer, modifier)
                    val factory = NodeSetters.factory
                    // Node emission needs the expected applier type, so invalidApplier is called
                    // before any node is started.
                    if (composer.applier !is Applier) {
                        Updater.invalidApplier()
                    }
                    composer.startReusableNode()
                    // On first composition a new node is built from the factory. On recomposition
                    // the node already at this position is reused.
                    if (composer.inserting) {
                        composer.createNode(factory)
                    } else {
                        composer.useNode()
                    }
                    Updater.set(composer, NodeSetters.setMeasurePolicy, measurePolicy)
                    Updater.set(composer, NodeSetters.setLocals, locals)
                    val setHash = NodeSetters.setCompositeKeyHash
                    // The key hash is written only on insert or when the remembered value differs
                    // from the current hash, which avoids redundant updates.
                    if (composer.inserting || composer.rememberedValue() != hash) {
                        KeyHashUpdater.update(hash, composer, hash, setHash)
                    }
                    Updater.set(composer, NodeSetters.setModifier, materialized)

                    // Each option is marked selected by exact comparison of the state string with
                    // its key. For example, state "alipay" marks only the second row, and any
                    // other string marks none.
                    val wechatSelected = (state.value as String) == "wechat"
                    composer.startReplaceGroup(941021658)
                    // The setter lambda is created only when the slot still holds the empty
                    // marker. After that it is read back from this replace group on every
                    // recomposition instead of being allocated again.
                    var selectWechat = composer.rememberedValue()
                    if (selectWechat === empty) {
                        selectWechat = StateSetterLambda(state, 26)
                        composer.updateRememberedValue(selectWechat)
                    }
                    val onWechat = selectWechat as () -> Unit
                    // Closes the replace group before the option row is emitted, so the remembered
                    // slot stays in its own group.
                    composer.end(false)
                    SettingsComposables.paymentOption("微信支付", "推荐 · 免手续费", wechatSelected, onWechat, composer, 3126)

                    val alipaySelected = (state.value as String) == "alipay"
                    composer.startReplaceGroup(941024666)
                    var selectAlipay = composer.rememberedValue()
                    if (selectAlipay === empty) {
                        selectAlipay = StateSetterLambda(state, 27)
                        composer.updateRememberedValue(selectAlipay)
                    }
                    val onAlipay = selectAlipay as () -> Unit
                    composer.end(false)
                    SettingsComposables.paymentOption("支付宝", "花呗分期可用", alipaySelected, onAlipay, composer, 3126)

                    // The balance subtitle is built from the member's balance through
                    // formatAmount. memberState must be a MemberState here, or the cast throws.
                    val str = "可用 ¥" + SettingsComposables.formatAmount((memberState as MemberState).balance)
                    val balanceSelected = (state.value as String) == "balance"
                    composer.startReplaceGroup(941028379)
                    var selectBalance = composer.rememberedValue()
                    if (selectBalance === empty) {
                        selectBalance = StateSetterLambda(state, 28)
                        composer.updateRememberedValue(selectBalance)
                    }
                    val onBalance = selectBalance as () -> Unit
                    composer.end(false)
                    SettingsComposables.paymentOption("蜂能余额", str, balanceSelected, onBalance, composer, 3078)
                    // Closes the column node started above. All three option rows must be emitted
                    // before this call.
                    composer.end(true)
                }
                return Unit
            }
            1 -> {
                val composer = composerArg as ComposerImpl
                val changed = (changedArg as Number).toInt()
                // This is the inverse of the skip test. The panel is built unless the flags masked
                // by 0x11 equal 16 and the composer can skip; in that case control falls through
                // to skipToGroupEnd.
                if ((changed and 0x11) != 16 || !composer.isSkipping()) {
                    val modifier = PaddingKt.padding(emptyModifier, 12f)
                    val spacing = 8f
                    val spaced = SpacedArrangement(spacing)
                    val tuning = VoiceTuning.INSTANCE
                    // The column leaves 8 units of space between its children.
                    val columnPolicy = ColumnKt.columnMeasurePolicy(spaced, Alignments.start, composer, 6)
                    val hash = composer.compoundKeyHash
                    val locals = composer.currentLocals()
                    val materialized = ComposedModifierKt.materialize(composer, modifier)
                    val factory = NodeSetters.factory
                    // The applier check is computed once and reused for the nested label rows and
                    // the button row below.
                    val applierValid = composer.applier is Applier
                    if (!applierValid) {
                        Updater.invalidApplier()
                    }
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(factory)
                    } else {
                        composer.useNode()
                    }
                    Updater.set(composer, NodeSetters.setMeasurePolicy, columnPolicy)
                    Updater.set(composer, NodeSetters.setLocals, locals)
                    val setHash = NodeSetters.setCompositeKeyHash
                    if (composer.inserting || composer.rememberedValue() != hash) {
                        KeyHashUpdater.update(hash, composer, hash, setHash)
                    }
                    Updater.set(composer, NodeSetters.setModifier, materialized)

                    val typographyLocal = LocalTypography.local
                    TextKt.text("语音调参工作台", null, 0L, 0L, null, null, null, 0L, null,
                            null, 0L, 0, false, 0, 0, null, (composer.consume(typographyLocal) as Typography).titleMedium,
                            composer, 6, 0, 65534)
                    val bodySmall = (composer.consume(typographyLocal) as Typography).bodySmall
                    TextKt.text("拖动即生效（不用重装），调完点保存写入本机。测试满意后告诉我，我把这组值写进默认值再出正式包。",
                            null, (composer.consume(LocalColorScheme.local) as ColorScheme).onSurfaceVariant, 0L, null,
                            null, null, 0L, null, null, 0L, 0, false, 0, 0, null, bodySmall, composer, 6, 0, 65530)

                    composer.startReplaceGroup(1391113958)
                    // Parameters are grouped by their group label. groupBy keeps the first-seen
                    // order of groups and of params within each group, so the panel follows the
                    // order of VoiceTuning.params.
                    val grouped = VoiceTuning.params.groupBy { it.group }
                    // memberState is used as the status state, which the slider callbacks and both
                    // buttons share.
                    val statusState = memberState as MutableState<*>
                    for ((group, groupParams) in grouped) {
                        val groupStyle = (composer.consume(LocalTypography.local) as Typography).labelMedium
                        TextKt.text(group, null, ThemeColors.accent, 0L, null, null, null, 0L, null, null, 0L, 0,
                                false, 0, 0, null, groupStyle, composer, 0, 0, 65530)
                        // Nested replace group around one group's params, closed after the inner
                        // loop.
                        composer.startReplaceGroup(1391118346)
                        for (param in groupParams) {
                            // The value shown and fed to the slider is the stored map value if
                            // present, or else VoiceTuning.defaultValue for the key. Each map
                            // value must be a Float or null, or the cast throws.
                            val stored = (state.value as Map<*, *>)[param.key] as Float?
                            val current = stored ?: VoiceTuning.defaultValue(param.key)
                            // Integer params drop the fraction through toLong, so 2.9 shows as
                            // "2". Other params show three decimals, so 0.5 shows as "0.500".
                            // format uses the default locale, so the decimal separator can vary.
                            val valueText = if (param.isInteger) current.toLong().toString() else "%.3f".format(current)

                            // label and value on one row
                            val rowModifier = SizeKt.fillMaxWidth(emptyModifier, 1.0f)
                            // The row pushes the label and the value to opposite ends and centers
                            // them vertically.
                            val rowPolicy = RowKt.rowMeasurePolicy(Arrangement.spaceBetween,
                                    Alignments.centerVertically, composer, 54)
                            val rowHash = composer.compoundKeyHash
                            val rowLocals = composer.currentLocals()
                            val rowMaterialized = ComposedModifierKt.materialize(composer, rowModifier)
                            val rowFactory = NodeSetters.factory
                            // Reuses the applier check made for the outer column.
                            if (!applierValid) {
                                Updater.invalidApplier()
                            }
                            composer.startReusableNode()
                            if (composer.inserting) {
                                composer.createNode(rowFactory)
                            } else {
                                composer.useNode()
                            }
                            Updater.set(composer, NodeSetters.setMeasurePolicy, rowPolicy)
                            Updater.set(composer, NodeSetters.setLocals, rowLocals)
                            val rowSetHash = NodeSetters.setCompositeKeyHash
                            if (composer.inserting || composer.rememberedValue() != rowHash) {
                                KeyHashUpdater.update(rowHash, composer, rowHash, rowSetHash)
                            }
                            Updater.set(composer, NodeSetters.setModifier, rowMaterialized)
                            val paramTypographyLocal = LocalTypography.local
                            val labelStyle = (composer.consume(paramTypographyLocal) as Typography).bodyMedium
                            TextKt.text(param.label, null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0,
                                    0, null, labelStyle, composer, 0, 0, 65534)
                            // The value text and unit are joined by one space, so value "12" with
                            // unit "ms" gives "12 ms".
                            val valueWithUnit = valueText + " " + param.unit
                            val valueStyle = (composer.consume(paramTypographyLocal) as Typography).labelMedium
                            TextKt.text(valueWithUnit, null, ThemeColors.accent, 0L, null, null, null, 0L, null, null,
                                    0L, 0, false, 0, 0, null, valueStyle, composer, 0, 0, 65530)
                            // Closes this param's label row node before the slider is emitted
                            // below it.
                            composer.end(true)

                            // The slider range runs from param.min to param.max, both ends
                            // included.
                            val range = param.min..param.max
                            val sliderModifier = SizeKt.fillMaxWidth(emptyModifier, 1.0f)
                            composer.startReplaceGroup(1862930981)
                            // The change callback is rebuilt on first use or when the param
                            // instance or the tuning object changed. Using or rather than || means
                            // both changed calls always run.
                            val invalid = composer.changedInstance(param) or composer.changed(tuning)
                            var onChange = composer.rememberedValue()
                            if (invalid || onChange === empty) {
                                // ActionFunction receives the param, the map state and the status
                                // state.
                                onChange = ActionFunction(param, state, statusState)
                                composer.updateRememberedValue(onChange)
                            }
                            val onValueChange = onChange as (Float) -> Unit
                            composer.end(false)
                            // The slider gets the current value, full width and the param's range.
                            // Each move goes through the remembered callback.
                            SliderKt.slider(current, onValueChange, sliderModifier, false, range, 0, null, null, null,
                                    composer, 384, 488)

                            composer.startReplaceGroup(1391154691)
                            // The hint is emitted only when it is not blank, so a whitespace-only
                            // hint shows nothing.
                            if (!param.hint.isBlank()) {
                                val hintStyle = (composer.consume(paramTypographyLocal) as Typography).labelSmall
                                val hintColor = (composer.consume(LocalColorScheme.local) as ColorScheme).onSurfaceVariant
                                TextKt.text(param.hint, null, hintColor, 0L, null, null, null, 0L, null, null, 0L, 0,
                                        false, 0, 0, null, hintStyle, composer, 0, 0, 65530)
                            }
                            // The replace group is closed whether or not a hint was emitted, so
                            // the group structure stays the same either way.
                            composer.end(false)
                        }
                        composer.end(false)
                    }
                    composer.end(false)

                    // button row
                    val buttonRowPolicy = RowKt.rowMeasurePolicy(SpacedArrangement(spacing), Alignments.top, composer, 6)
                    val buttonRowHash = composer.compoundKeyHash
                    val buttonRowLocals = composer.currentLocals()
                    val buttonRowMaterialized = ComposedModifierKt.materialize(composer, emptyModifier)
                    val buttonRowFactory = NodeSetters.factory
                    if (!applierValid) {
                        Updater.invalidApplier()
                    }
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(buttonRowFactory)
                    } else {
                        composer.useNode()
                    }
                    Updater.set(composer, NodeSetters.setMeasurePolicy, buttonRowPolicy)
                    Updater.set(composer, NodeSetters.setLocals, buttonRowLocals)
                    val buttonRowSetHash = NodeSetters.setCompositeKeyHash
                    if (composer.inserting || composer.rememberedValue() != buttonRowHash) {
                        KeyHashUpdater.update(buttonRowHash, composer, buttonRowHash, buttonRowSetHash)
                    }
                    Updater.set(composer, NodeSetters.setModifier, buttonRowMaterialized)
                    // Both buttons take weight 1 with fill in the row scope, so they split the
                    // width left after the 8-unit gap equally.
                    val rowScope = RowScopeInstance.INSTANCE
                    composer.startReplaceGroup(843262178)
                    // The first callback is rebuilt only on first composition or when tuning
                    // changed. It captures only the status state.
                    val firstChanged = composer.changed(tuning)
                    var firstAction = composer.rememberedValue()
                    if (firstChanged || firstAction === empty) {
                        firstAction = StatusUpdateAction(statusState)
                        composer.updateRememberedValue(firstAction)
                    }
                    val onFirst = firstAction as () -> Unit
                    composer.end(false)
                    // The button content comes from shared singleton lambdas rather than being
                    // built here.
                    ButtonKt.button(onFirst, rowScope.weight(emptyModifier, 1.0f, true), false, null, null, null, null,
                            null, null, SettingsComposableSingletons.firstButtonContent, composer, 805306368, 508)
                    composer.startReplaceGroup(843269952)
                    val secondChanged = composer.changed(tuning)
                    var secondAction = composer.rememberedValue()
                    if (secondChanged || secondAction === empty) {
                        // The second action gets both the map state and the status state, unlike
                        // the first.
                        secondAction = StateActionLambda(state, statusState)
                        composer.updateRememberedValue(secondAction)
                    }
                    val onSecond = secondAction as () -> Unit
                    composer.end(false)
                    ButtonKt.button(onSecond, rowScope.weight(emptyModifier, 1.0f, true), false, null, null, null,
                            null, null, null, SettingsComposableSingletons.secondButtonContent, composer, 805306368, 508)
                    // Closes the button row node.
                    composer.end(true)

                    composer.startReplaceGroup(1391186436)
                    // The status line appears only when the status string is non-empty.
                    if ((statusState.value as String).length > 0) {
                        val status = statusState.value as String
                        val statusStyle = (composer.consume(LocalTypography.local) as Typography).bodySmall
                        TextKt.text(status, null, ThemeColors.accent, 0L, null, null, null, 0L, null, null, 0L, 0,
                                false, 0, 0, null, statusStyle, composer, 0, 0, 65530)
                    }
                    composer.end(false)
                    // The summary is recomputed from VoiceTuning on every composition of this
                    // branch. It does not read the map state.
                    val summary = "当前：" + VoiceTuning.summary()
                    val summaryStyle = (composer.consume(LocalTypography.local) as Typography).labelSmall
                    TextKt.text(summary, null, ThemeColors.mutedText, 0L, null, null, null, 0L, null, null, 0L, 0,
                            false, 0, 0, null, summaryStyle, composer, 0, 0, 65530)
                    // Closes the outer column node that holds every part of the panel.
                    composer.end(true)
                    return Unit
                }
                // Reached only when the skip test passed, so the previous output is kept.
                composer.skipToGroupEnd()
                return Unit
            }
            else -> {
                val composer = composerArg as ComposerImpl
                val changed = (changedArg as Number).toInt()
                if ((changed and 0x11) == 16 && composer.isSkipping()) {
                    composer.skipToGroupEnd()
                } else {
                    // In the chips branch, state holds a map from item key to the chosen option
                    // string. memberState must be a SkillConfigItem.
                    val values = state.value as Map<*, *>
                    val item = memberState as SkillConfigItem
                    // A missing key or a null value falls back to item.defaultValue.
                    val current = values[item.key] as String? ?: item.defaultValue
                    // a stored number is read as an index into the options
                    val index = current.toIntOrNull()
                    val options = item.options
                    for (option in options) {
                        // With three options, stored "1" selects the second option. Stored "7" or
                        // "-1" is out of range, so the code falls back to comparing the stored
                        // text with each option.
                        val selected = if (index != null && index >= 0 && index < options.size) {
                            options[index] == option
                        } else {
                            current == option
                        }
                        // The chip is clipped to rounded corners of 8 units, then filled with the
                        // accent color when selected or the chip background otherwise.
                        val chipModifier = BackgroundKt.background(ClipKt.clip(emptyModifier, CornerShapes.rounded(8f)),
                                if (selected) ThemeColors.accent else ThemeColors.chipBackground,
                                GraphicsDefaults.rectangleShape)
                        composer.startReplaceGroup(1980053723)
                        // The click handler is rebuilt on first use or when the state instance,
                        // the item or the option changed.
                        val invalid = composer.changedInstance(state) or composer.changed(item) or
                                composer.changedInstance(option)
                        var onClick = composer.rememberedValue()
                        if (invalid || onClick === empty) {
                            // FlowLambda receives the item, this option and the map state.
                            onClick = FlowLambda(item, option, state, 9)
                            composer.updateRememberedValue(onClick)
                        }
                        val onSelect = onClick as () -> Unit
                        composer.end(false)
                        // Padding is applied after clickable, so the padded area lies inside the
                        // tap target.
                        val boxModifier = PaddingKt.padding(BackgroundKt.clickable(chipModifier, false, null, onSelect, 7),
                                10f, 5f)
                        // The box centers the option text within the chip.
                        val boxPolicy = BoxKt.boxMeasurePolicy(Alignments.center, false)
                        val hash = composer.compoundKeyHash
                        val locals = composer.currentLocals()
                        val materialized = ComposedModifierKt.materialize(composer, boxModifier)
                        val factory = NodeSetters.factory
                        if (composer.applier !is Applier) {
                            Updater.invalidApplier()
                        }
                        composer.startReusableNode()
                        if (composer.inserting) {
                            composer.createNode(factory)
                        } else {
                            composer.useNode()
                        }
                        Updater.set(composer, NodeSetters.setMeasurePolicy, boxPolicy)
                        Updater.set(composer, NodeSetters.setLocals, locals)
                        val setHash = NodeSetters.setCompositeKeyHash
                        if (composer.inserting || composer.rememberedValue() != hash) {
                            KeyHashUpdater.update(hash, composer, hash, setHash)
                        }
                        Updater.set(composer, NodeSetters.setModifier, materialized)
                        val optionStyle = (composer.consume(LocalTypography.local) as Typography).labelSmall
                        // Selected chips use a fixed text color. Unselected chips use the
                        // secondary text color.
                        TextKt.text(option, null,
                                if (selected) GraphicsDefaults.color(4279967527L) else ThemeColors.secondaryText, 0L,
                                null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, optionStyle, composer, 0,
                                0, 65530)
                        // Closes this chip's box node, which gives one box per option.
                        composer.end(true)
                    }
                }
                return Unit
            }
        }
    }
}
