/*
 * Advances an index held in a MutableIntState by one, stopping at the last position among count
 * entries.
 */
package app.backup;

import kotlin.jvm.functions.Function0;

import androidx.compose.runtime.MutableIntState;

import kotlin.Unit;

public final class StepIncrementAction implements Function0 {

    public final int index;

    public final int count;

    public final MutableIntState indexState;

    /**
     * index is the value captured at construction, not read back from indexState, so every call
     * writes the same next value.
     */
    public StepIncrementAction(int index, int count, MutableIntState indexState) {
        this.index = index;
        this.count = count;
        this.indexState = indexState;
    }

    @Override
    public final Object invoke() {
        // With count 3, index 1 sets 2, while index 2 changes nothing. A count of 0 or less never
        // moves the index.
        int count = this.count;
        int index = this.index;
        // Moves to the next index unless already at the last one
        if(index < count - 1) {
            this.indexState.setIntValue(index + 1);
        }
        return Unit.INSTANCE;
    }
}
