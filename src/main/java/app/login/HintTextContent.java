/*
 * Provides seven fixed pieces of login-screen content as shared instances, each selected by the
 * kind number given at construction. invoke switches on kind: kind 0 emits an idle status
 * indicator, kinds 1, 3 and 5 emit a field label with 0L as the color argument, and kinds 2, 4 and
 * 6 emit a hint whose color is textSecondary passed through u_2.b with 0.6f. Every branch repeats
 * the same skip check and returns E.a.
 */
package app.login;

import H.l1_2;
import K.q_2;
import S2.E;
import W.l_2;
import assistant.AssistantPhase;
import d0.u_2;
import f3.d_2;
import app.status.StatusUtils;
import theme.ThemeColors;

public final class HintTextContent implements d_2 {
    public static final HintTextContent elevenDigitLabel;
    public static final HintTextContent idleLabel;
    public static final HintTextContent minEightDigitLabel;
    public static final HintTextContent passwordLabel;
    public static final HintTextContent sixDigitLabel;
    /**
     * Selects the branch in invoke; the constants use 0 to 6, and any value outside 0 to 5 falls
     * through to the default branch.
     */
    public final int kind;
    public static final HintTextContent codeLabel;
    public static final HintTextContent phoneLabel;

    static {
        // Built once at class initialization and shared, so ComposableCache and other users all
        // hold the same objects.
        idleLabel = new HintTextContent(0);
        passwordLabel = new HintTextContent(1);
        minEightDigitLabel = new HintTextContent(2);
        phoneLabel = new HintTextContent(3);
        elevenDigitLabel = new HintTextContent(4);
        codeLabel = new HintTextContent(5);
        sixDigitLabel = new HintTextContent(6);
    }

    public HintTextContent(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object composerObj, Object changedObj) {
        // Each case skips when nothing changed and the composer allows skipping.
        switch (this.kind) {
            // Kind 0 is the only non-text branch: statusIndicator with AssistantPhase.Idle and a
            // modifier from c_2.j applied to l_2.b with 104.
            case 0:
                // With flags 2, 2 & 3 is 2, so T() runs when E() is true; with flags 1 the result
                // is 1 and the indicator is emitted.
                if ((((Number) changedObj).intValue() & 3) == 2 && ((q_2) composerObj).E()) {
                    ((q_2) composerObj).T();
                } else {
                    AssistantPhase idlePhase = AssistantPhase.Idle;
                    l_2 indicatorModifier = androidx.compose.foundation.layout.c_2.j(l_2.b, 104);
                    StatusUtils.statusIndicator(idlePhase, null, indicatorModifier, false, (q_2) composerObj, 3462, 2);
                }
                return E.a;
            case 1:
                if ((((Number) changedObj).intValue() & 3) == 2 && ((q_2) composerObj).E()) {
                    ((q_2) composerObj).T();
                } else {
                    // Label text meaning login password.
                    l1_2.b("登录密码", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, (q_2) composerObj, 6, 0, 131070);
                }
                return E.a;
            case 2:
                if ((((Number) changedObj).intValue() & 3) == 2 && ((q_2) composerObj).E()) {
                    ((q_2) composerObj).T();
                } else {
                    // Hint text meaning at least 8.
                    l1_2.b("至少 8 位", null, u_2.b(ThemeColors.textSecondary, 0.6f), 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, (q_2) composerObj, 6, 0, 131066);
                }
                return E.a;
            case 3:
                if ((((Number) changedObj).intValue() & 3) == 2 && ((q_2) composerObj).E()) {
                    ((q_2) composerObj).T();
                } else {
                    // Label text meaning phone number.
                    l1_2.b("手机号", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, (q_2) composerObj, 6, 0, 131070);
                }
                return E.a;
            case 4:
                if ((((Number) changedObj).intValue() & 3) == 2 && ((q_2) composerObj).E()) {
                    ((q_2) composerObj).T();
                } else {
                    // Hint text meaning an 11-digit phone number.
                    l1_2.b("11 位手机号", null, u_2.b(ThemeColors.textSecondary, 0.6f), 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, (q_2) composerObj, 6, 0, 131066);
                }
                return E.a;
            case 5:
                if ((((Number) changedObj).intValue() & 3) == 2 && ((q_2) composerObj).E()) {
                    ((q_2) composerObj).T();
                } else {
                    // Label text meaning verification code.
                    l1_2.b("验证码", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, (q_2) composerObj, 6, 0, 131070);
                }
                return E.a;
            // Reached by kind 6 and by any kind outside 0 to 5, so new HintTextContent(9) would
            // also show the 6-digit hint.
            default:
                if ((((Number) changedObj).intValue() & 3) == 2 && ((q_2) composerObj).E()) {
                    ((q_2) composerObj).T();
                } else {
                    // Hint text meaning 6 digits.
                    l1_2.b("6 位数字", null, u_2.b(ThemeColors.textSecondary, 0.6f), 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, (q_2) composerObj, 6, 0, 131066);
                }
                return E.a;
        }
    }
}
