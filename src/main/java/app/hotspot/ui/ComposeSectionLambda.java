package app.hotspot.ui;

import runtime.BitMaskUtils;
import runtime.Composer;

import app.agent.SearchItem;
import modifiers.Modifier;
import app.onboarding.AgeSection;
import app.plugin.PluginManager;
import app.settings.CompanionComposablesKt;
import app.settings.ProfileTab;
import app.skill.SkillManifest;
import app.ui.AppComposables;

import android.content.Context;

import java.util.List;

import kotlin.jvm.functions.Function1;

/**
 * Restart lambda for two-argument composables. kind picks the composable, and first and second are
 * cast to its parameter types.
 */
public final class ComposeSectionLambda implements lambdas.Function2 {
    public final int kind;
    public final Object first;
    public final Object second;
    public final int changed;

    /**
     * Parameter order is changed mask, kind, then the two slots.
     */
    public ComposeSectionLambda(int changed, int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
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
                changedFlags.intValue();
                // Bit 0 is set on the stored mask before updating, as in every case here. The
                // incoming flag value is ignored.
                int updatedFlags = BitMaskUtils.updateChangedFlags(changed | 1);
                HotspotPanelKt.SearchResults((PluginManager) this.first, (List) this.second, composer, updatedFlags);
                return core.Unit.INSTANCE;
            }
            case 1: {
                changedFlags.intValue();
                int updatedFlags = BitMaskUtils.updateChangedFlags(changed | 1);
                HotspotPanelKt.SearchResultItem((SearchItem) this.first, (Context) this.second, composer, updatedFlags);
                return core.Unit.INSTANCE;
            }
            case 2: {
                changedFlags.intValue();
                int updatedFlags = BitMaskUtils.updateChangedFlags(changed | 1);
                // The list sits in second and the context in first. That matches the kind-2
                // constructor below, so swapping them breaks the casts.
                HotspotPanelKt.AttachmentList((List) this.second, (Context) this.first, composer, updatedFlags);
                return core.Unit.INSTANCE;
            }
            case 3: {
                changedFlags.intValue();
                int updatedFlags = BitMaskUtils.updateChangedFlags(changed | 1);
                HotspotPanelKt.MarkdownView((String) this.first, (Modifier) this.second, composer, updatedFlags);
                return core.Unit.INSTANCE;
            }
            case 4: {
                changedFlags.intValue();
                int updatedFlags = BitMaskUtils.updateChangedFlags(changed | 1);
                HotspotPanelKt.MainContent((PluginManager) this.first, (lambdas.Callback) this.second, composer, updatedFlags);
                return core.Unit.INSTANCE;
            }
            case 5: {
                changedFlags.intValue();
                int updatedFlags = BitMaskUtils.updateChangedFlags(changed | 1);
                // The second slot must be a Function2 for this case, not a Callback.
                AgeSection.showOnboarding((PluginManager) this.first, (lambdas.Function2) this.second, composer, updatedFlags);
                return core.Unit.INSTANCE;
            }
            case 6: {
                changedFlags.intValue();
                int updatedFlags = BitMaskUtils.updateChangedFlags(changed | 1);
                AgeSection.PasswordField((String) this.first, (Function1) this.second, composer, updatedFlags);
                return core.Unit.INSTANCE;
            }
            case 7: {
                changedFlags.intValue();
                int updatedFlags = BitMaskUtils.updateChangedFlags(changed | 1);
                CompanionComposablesKt.ProfileTopBar((ProfileTab) this.first, (lambdas.Callback) this.second, composer, updatedFlags);
                return core.Unit.INSTANCE;
            }
            case 8: {
                changedFlags.intValue();
                int updatedFlags = BitMaskUtils.updateChangedFlags(changed | 1);
                CompanionComposablesKt.CompanionPage((PluginManager) this.first, (Function1) this.second, composer, updatedFlags);
                return core.Unit.INSTANCE;
            }
            default: {
                changedFlags.intValue();
                int updatedFlags = BitMaskUtils.updateChangedFlags(changed | 1);
                AppComposables.pluginDetailSheet((SkillManifest) this.first, (lambdas.Callback) this.second, composer, updatedFlags);
                return core.Unit.INSTANCE;
            }
        }
    }

    /**
     * Shortcut for kind 2. It stores the list in second and the context in first, which is the
     * layout case 2 reads back.
     */
    public ComposeSectionLambda(List list, Context context, int changed) {
        this.kind = 2;
        this.second = list;
        this.first = context;
        this.changed = changed;
    }
}
