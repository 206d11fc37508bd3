/*
 * Passes a SkillPlugin's id to a stored callback when invoked. Kinds 0 and 1 call the callback
 * directly, while any other kind first checks that it is not null.
 */
package app.backup;

import kotlin.jvm.functions.Function0;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;

public final class StringCallbackAction implements Function0<Unit> {
    public final int kind;
    public final Function1 callback;
    public final SkillPlugin item;

    /**
     * This constructor sets kind 2 with no callback, so invoke reaches the null check and does
     * nothing.
     */
    public StringCallbackAction(SkillPlugin item) {
        this.kind = 2;
        this.callback = null;
        this.item = item;
    }

    public StringCallbackAction(Function1 callback, SkillPlugin item, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.item = item;
    }

    @Override
    public final Unit invoke() {
        switch(this.kind) {
            case 0: {
                // Kinds 0 and 1 have no null check, so these kinds need a non-null callback or
                // invoke throws.
                this.callback.invoke(this.item.getId());
                return Unit.INSTANCE;
            }
            case 1: {
                this.callback.invoke(this.item.getId());
                return Unit.INSTANCE;
            }
            default: {
                Function1 callback = this.callback;
                if(callback != null) {
                    callback.invoke(this.item.getId());
                }
                return Unit.INSTANCE;
            }
        }
    }
}
