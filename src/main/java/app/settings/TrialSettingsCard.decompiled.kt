/*
 * Builds the trial card from the d0_2 holders: a status text, then either three masked key texts
 * or a tappable box whose click runs a StartTrialClick, depending on trialActive. The callback is
 * created only when one of four dependencies changes or p1.O() returns K.m_2.a, and the earlier
 * one is reused otherwise. Every branch pairs each p1.Z call with a later p1.r call, so edits must
 * keep that pairing.
 */
package app.settings

import H.l1_2
import H.r1_2
import H.s1_2
import K.d0_2
import K.q_2
import app.http.ProtocolUtil
import app.onboarding.AgeSection
import app.plugin.ApiKeyEntry
import app.plugin.PluginManager
import app.plugin.PluginRepository
import app.startup2.ThemeColors
import kotlinx.coroutines.CoroutineScope

class TrialSettingsCard(
    scope: u3.d_2,
    private val store: PluginManager,
    private val configRepository: PluginRepository,
    private val onSaved: (String) -> Unit,
    private val trialActive: d0_2,
    private val trialDaysLeft: d0_2,
    private val trialExpired: d0_2,
    private val modelKey: d0_2,
    private val voiceKey: d0_2,
    private val visualKey: d0_2,
    private val baseUrlState: d0_2,
    private val providerState: d0_2,
    private val modelState: d0_2,
    private val ttsKeyState: d0_2,
    private val asrKeyState: d0_2,
) : Function3<t.v_2, q_2, Int, Unit> {
    /**
     * Typed as CoroutineScope, which compiles only because u3.d_2 is one; the cast back to u3.d_2
     * when StartTrialClick is built holds, since this field only ever holds the constructor
     * argument.
     */
    private val scope: CoroutineScope = scope

    override fun invoke(p0: t.v_2, p1: q_2, p2: Int) {
        // Bit test on p2: 0x10 masks to 0x10 and takes the p1.T() path when p1.E() is true, while
        // 0x11 masks to 0x11 and 0x01 to 0x01, and both of those draw the card.
        if ((p2 and 0x11) == 0x10 && p1.E()) {
            p1.T()
        } else {
            val fillMaxSize = androidx.compose.foundation.layout.a_2.f(W.l_2.b, 12f)
            val arrangement = t.j_2.a
            val m = t.s_2.a(t.f_2(8f), W.b_2.s, p1, 6)
            val q = p1.P
            val o2 = p1.o()
            val modifier = W.a_2.d(p1, fillMaxSize)
            val c = u0.j_2.b
            // Computed once and reused for the inner box, so both nodes act on the same result of
            // the K.e_2 check.
            val hasApplier = p1.a_3 is K.e_2
            // 列布局节点
            if (!hasApplier) {
                K.d_2.K()
            }
            p1.d0()
            if (p1.O) p1.n(c)
            else p1.m0()
            K.d_2.X(p1, u0.j_2.f, m)
            K.d_2.X(p1, u0.j_2.e, o2)
            val function2 = u0.j_2.g
            if (p1.O || p1.O() != q) {
                l.q_2.n(q, p1, q, function2)
            }
            K.d_2.X(p1, u0.j_2.d, modifier)
            val asBoolean = trialActive.value as Boolean

            // Each holder value is cast where it is used, so a holder carrying another type throws
            // ClassCastException here. Casting days to Number lets an Int or a Long print, so 7
            // shows 剩余 7 天.
            l1_2.b(if (asBoolean)
                "试用中 · 剩余 ${(trialDaysLeft.value as Number).toLong()} 天"
                    else if (trialExpired.value as Boolean)
                    "试用已结束 · 平台生产 KEY 已清除" else "尚未开启试用", null, if (trialActive.value as Boolean)
                    ThemeColors.activeColor else ThemeColors.accentColor, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, (p1.m(s1_2.a) as r1_2).k, p1, 0, 0, 0xfffa)
            p1.Z(1824924217)
            if (trialActive.value as Boolean) {
                // The nullable cast lets a missing model entry reach maskSecret as null instead of
                // failing.
                val entry = modelKey.value as ApiKeyEntry?

                l1_2.b(ProtocolUtil.concatPair("模型 KEY  ", AppTheme.maskSecret(entry?.key)),
                        null, ThemeColors.mutedColor, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null,
                        D0.K_2.a(ThemeColors.keyTextStyle(p1), 0L, AgeSection.colorFromInt(11), null, null, 0L, 0L, null, null, 16777213), p1, 0, 0, 65530)
                l1_2.b(ProtocolUtil.concatPair("语音 KEY  ", AppTheme.maskSecret(voiceKey.value as String)), null, ThemeColors.mutedColor, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, D0.K_2.a(ThemeColors.keyTextStyle(p1), 0L, AgeSection.colorFromInt(11), null, null, 0L, 0L, null, null, 16777213), p1, 0, 0, 65530)
                l1_2.b(ProtocolUtil.concatPair("视觉 KEY  ", AppTheme.maskSecret(visualKey.value as String)), null, ThemeColors.mutedColor, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, D0.K_2.a(ThemeColors.keyTextStyle(p1), 0L, AgeSection.colorFromInt(11), null, null, 0L, 0L, null, null, 16777213), p1, 0, 0, 65530)
            }
            p1.r(false)

            p1.Z(1824937880)
            // This is the opposite test to the key block, so one pass shows either the key texts
            // or the start button, never both.
            if (!(trialActive.value as Boolean)) {
                val modifier3 = androidx.compose.foundation.a_2.a(V0.c_2.i(androidx.compose.foundation.layout.c_2.c(W.l_2.b, 1.0f), y.e_2.a(10f)), ThemeColors.accentColor, d0.L_2.a)
                // 记住点击回调，依赖变化时重建
                p1.Z(1824942918)
                // This uses or, not ||, so the p1.j and p1.h calls all run every time, whatever
                // the earlier results were.
                val changed = p1.j(scope) or p1.j(store) or p1.j(configRepository) or p1.h(onSaved)
                var function05 = p1.O()
                // A new StartTrialClick is built and passed to p1.j0 only when changed is true or
                // p1.O() returns K.m_2.a. Otherwise the object from p1.O() is cast to () -> Unit
                // below.
                if (changed || function05 === K.m_2.a) {
                    function05 = StartTrialClick(scope as u3.d_2, store, configRepository, onSaved, trialExpired, trialActive,
                            trialDaysLeft, modelKey, voiceKey, baseUrlState, providerState, modelState, visualKey,
                            ttsKeyState, asrKeyState)
                    p1.j0(function05)
                }
                p1.r(false)
                val clickableAction = androidx.compose.foundation.a_2.e(modifier3, false, null, function05 as () -> Unit, 7)
                val modifier7 = androidx.compose.foundation.layout.a_2.h(clickableAction, 0f, 10f, 1)

                val m2 = t.o_2.e(W.b_2.l, false)
                val q2 = p1.P
                val o3 = p1.o()
                val boxModifier = W.a_2.d(p1, modifier7)
                // 按钮 Box 节点
                if (!hasApplier) {
                    K.d_2.K()
                }
                p1.d0()
                if (p1.O) p1.n(c)
                else p1.m0()
                K.d_2.X(p1, u0.j_2.f, m2)
                K.d_2.X(p1, u0.j_2.e, o3)
                val function5 = u0.j_2.g
                if (p1.O || p1.O() != q2) {
                    l.q_2.n(q2, p1, q2, function5)
                }
                K.d_2.X(p1, u0.j_2.d, boxModifier)
                l1_2.b("开始试用", null, d0.L_2.e(4279967527L), 0L, null, I0.l_2.m, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, p1, 196998, 0, 131034)
                p1.r(true)
            }
            // p1.r(false) pairs with p1.Z(1824937880), and p1.r(true) closes the column just as
            // p1.r(true) closed the button box after its p1.d0().
            p1.r(false)
            p1.r(true)
        }
    }
}
