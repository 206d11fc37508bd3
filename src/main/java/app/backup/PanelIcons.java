/*
 * Holds shared b_2 values, each built from an integer, a two-argument function from PluginButtons
 * or ComposableSlot, and false. CachedActionContent and StyledButtonContent pass these fields to
 * r0.e.
 */
package app.backup;

import S.b_2;

public abstract class PanelIcons {
    /**
     * Go by the wrapped function rather than the field name: smallIcon wraps previousPage,
     * pluginIcon wraps save, and addIcon wraps cancel.
     */
    public static final b_2 smallIcon = new b_2(1021429202, PluginButtons.previousPage, false);
    public static final b_2 largeIcon = new b_2(47789001, PluginButtons.nextPage, false);
    /**
     * closeIcon wraps ComposableSlot's empty variant, and settingsIcon wraps the variant carrying
     * the management title.
     */
    public static final b_2 closeIcon = new b_2(-326732376, ComposableSlot.defaultInstance, false);
    public static final b_2 menuIcon = new b_2(-1064746487, PluginButtons.dismissButton, false);
    public static final b_2 settingsIcon = new b_2(1023587876, ComposableSlot.titledInstance, false);
    public static final b_2 pluginIcon = new b_2(-649383632, PluginButtons.save, false);
    public static final b_2 addIcon = new b_2(-1742018834, PluginButtons.cancel, false);
    public static final b_2 deleteIcon = new b_2(2069236003, PluginButtons.bindAccount, false);
    public static final b_2 refreshIcon = new b_2(-285041972, PluginButtons.checkBindStatus, false);
    public static final b_2 searchIcon = new b_2(-2082396788, PluginButtons.exportBackup, false);
    public static final b_2 checkIcon = new b_2(-1095765771, PluginButtons.restoreBackup, false);
    public static final b_2 infoIcon = new b_2(43738956, PluginButtons.closeButton, false);
}
