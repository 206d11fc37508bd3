package app.hotspot.ui;

import runtime.IndexState;

/**
 * Kind 0 jumps to the captured index. Any other kind steps back to the captured index minus one.
 */
public final class IndexStepLambda implements lambdas.Callback {
    public final int kind;
    public final int index;
    public final IndexState count;

    public IndexStepLambda(int index, int kind, IndexState indexState) {
        this.kind = kind;
        this.index = index;
        this.count = indexState;
    }

    @Override // lambdas.Callback
    public final Object invoke() {
        core.Unit unit = core.Unit.INSTANCE;
        IndexState indexState = this.count;
        int index = this.index;
        switch (this.kind) {
            case 0:
                int defaultIndex = HotspotPanelKt.DEFAULT_INDEX;
                indexState.setIndex(index);
                return unit;
            default:
                // Stepping back is skipped at 0, so a captured index of 0 leaves the state
                // unchanged and this call never sets a negative index.
                if (index > 0) {
                    indexState.setIndex(index - 1);
                }
                return unit;
        }
    }
}
