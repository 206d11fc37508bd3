/*
 * Defers a call to AppComposables.pluginGroupList. It stores the item list, the item and header
 * functions, three item callbacks and the change bits, then replays them with the q_2 argument
 * when invoked.
 */
package app.backup;

import app.ui.AppComposables;

import K.d_2;

import K.q_2;

import S2.Unit;

import f3.Function2;

import kotlin.jvm.functions.Function1;

import java.util.ArrayList;
import java.util.List;

public final class ListPanelContent implements Function2 {
    public final List items;
    public final Function1 itemContent;
    public final Function2 header;
    public final Function1 onClick;
    public final Function1 onLongClick;
    public final Function1 onSelect;
    public final int changedBits;

    /**
     * The constructor takes an ArrayList, and invoke casts the field back to ArrayList, so only an
     * ArrayList is ever stored even though the field is typed List.
     */
    public ListPanelContent(ArrayList items, Function1 itemContent, Function2 header, Function1 onClick, Function1 onLongClick, Function1 onSelect, int changedBits) {
        this.items = items;
        this.itemContent = itemContent;
        this.header = header;
        this.onClick = onClick;
        this.onLongClick = onLongClick;
        this.onSelect = onSelect;
        this.changedBits = changedBits;
    }

    @Override
    public final Object invoke(Object value0, Object value1) {
        q_2 composer0 = (q_2)value0;
        ((Number)value1).intValue();
        // The integer argument is only cast and then dropped. changedBits is passed with bit 0
        // set, so 8 becomes 9.
        AppComposables.pluginGroupList(((ArrayList)this.items), this.itemContent, this.header, this.onClick, this.onLongClick, this.onSelect, composer0, d_2.b0(this.changedBits | 1));
        return Unit.INSTANCE;
    }
}
