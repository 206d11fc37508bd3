package app.hotspot.ui;

import widgets.SurfaceKt;

import runtime.BitMaskUtils;
import runtime.Composer;

import app.agent.AgentState;
import assistant.AssistantPhase;
import composable.ComposableLambda;
import graphics.Shape;
import app.member.MemberState;
import modifiers.Modifier;
import app.onboarding.AgeSection;
import app.plugin.PluginManager;
import app.settings.CompanionComposablesKt;
import app.ui.AppComposables;
import vector.PainterHolder;

import android.content.Context;

import java.util.List;

import kotlin.jvm.functions.Function3;

/**
 * Restart lambda for several three-argument composables. kind picks the composable and each slot
 * is cast to that composable's parameter type, so callers must fill first, second and third in the
 * order their case reads them.
 */
public final class ComposeContentLambda implements lambdas.Function2 {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;
    public final int changed;

    /**
     * Parameter order here is first, third, second, unlike the Callback overload below.
     */
    public ComposeContentLambda(Object first, Object third, Object second, int changed, int kind) {
        this.kind = kind;
        this.first = first;
        this.third = third;
        this.second = second;
        this.changed = changed;
    }

    @Override // lambdas.Function2
    public final Object invoke(Object composerObject, Object changedObject) {
        int kind = this.kind;
        Composer composer = (Composer) composerObject;
        Integer changedFlags = (Integer) changedObject;
        int changed = this.changed;
        switch (kind) {
            case 0: {
                // The incoming flag value is read but unused. The stored changed mask is what gets
                // forwarded.
                changedFlags.intValue();
                // Bit 0 is always set on the stored mask before updating, so a stored 6 is passed
                // on as 7. Every case does the same.
                int updatedFlags = BitMaskUtils.updateChangedFlags(changed | 1);
                HotspotPanelKt.OutputPanel((PluginManager) this.first, (AgentState) this.third, (lambdas.Callback) this.second, composer, updatedFlags);
                return core.Unit.INSTANCE;
            }
            case 1: {
                changedFlags.intValue();
                int updatedFlags = BitMaskUtils.updateChangedFlags(changed | 1);
                String label = (String) this.first;
                lambdas.Callback callback = (lambdas.Callback) this.second;
                Modifier modifier = (Modifier) this.third;
                HotspotPanelKt.ActionButton(label, callback, modifier, composer, updatedFlags);
                return core.Unit.INSTANCE;
            }
            case 2: {
                changedFlags.intValue();
                int updatedFlags = BitMaskUtils.updateChangedFlags(changed | 1);
                HotspotPanelKt.MediaSection((List) this.first, (Context) this.third, (lambdas.Function2) this.second, composer, updatedFlags);
                return core.Unit.INSTANCE;
            }
            case 3: {
                changedFlags.intValue();
                int updatedFlags = BitMaskUtils.updateChangedFlags(changed | 1);
                // Title comes from first, subtitle from third and modifier from second.
                String title = (String) this.first;
                String subtitle = (String) this.third;
                Modifier modifier = (Modifier) this.second;
                AppComposables.titleSubtitle(title, subtitle, modifier, composer, updatedFlags);
                return core.Unit.INSTANCE;
            }
            case 4: {
                changedFlags.intValue();
                int updatedFlags = BitMaskUtils.updateChangedFlags(changed | 1);
                // The cast requires the second slot to hold a ComposableLambda, not merely any
                // Function3.
                ComposableLambda composableLambda = (ComposableLambda) ((Function3) this.second);
                SurfaceKt.Surface((Modifier) this.first, (Shape) this.third, composableLambda, composer, updatedFlags);
                return core.Unit.INSTANCE;
            }
            case 5: {
                changedFlags.intValue();
                int updatedFlags = BitMaskUtils.updateChangedFlags(changed | 1);
                AgeSection.AgentStatusIndicator((PluginManager) this.first, (AssistantPhase) this.third, (Modifier) this.second, composer, updatedFlags);
                return core.Unit.INSTANCE;
            }
            case 6: {
                changedFlags.intValue();
                int updatedFlags = BitMaskUtils.updateChangedFlags(changed | 1);
                String label = (String) this.first;
                String value = (String) this.third;
                // The third String argument is taken from second.
                CompanionComposablesKt.infoRow(label, value, (String) this.second, composer, updatedFlags);
                return core.Unit.INSTANCE;
            }
            case 7: {
                changedFlags.intValue();
                int updatedFlags = BitMaskUtils.updateChangedFlags(changed | 1);
                CompanionComposablesKt.UserInfoCard((MemberState) this.first, (lambdas.Callback) this.second, (lambdas.Callback) this.third, composer, updatedFlags);
                return core.Unit.INSTANCE;
            }
            default: {
                changedFlags.intValue();
                int updatedFlags = BitMaskUtils.updateChangedFlags(changed | 1);
                PainterHolder painterHolder = (PainterHolder) this.first;
                String title = (String) this.third;
                Modifier modifier = (Modifier) this.second;
                CompanionComposablesKt.SectionHeader(painterHolder, title, modifier, composer, updatedFlags);
                return core.Unit.INSTANCE;
            }
        }
    }

    /**
     * Overload for callback-taking composables. The callback always goes into second, which is
     * where cases 0, 1 and 7 read a Callback from.
     */
    public ComposeContentLambda(Object first, lambdas.Callback callback, Object third, int changed, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = callback;
        this.third = third;
        this.changed = changed;
    }
}
