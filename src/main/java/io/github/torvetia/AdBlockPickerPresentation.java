/*
 * Tracks picker state changes to decide when the panel expands and whether it docks at the top.
 */
package io.github.torvetia;

final class AdBlockPickerPresentation {
    boolean dockTop;
    boolean expanded;

    private String state = "";
    private long selectionId = -1;

    /**
     * Entering selected, or a new selection id, expands; a finite center ratio above 0.5, e.g.
     * 0.7, docks top.
     */
    boolean accept(String nextState, long nextSelectionId, double centerYRatio, boolean previewing) {
        boolean sameState = nextState.equals(state);
        boolean newSelection = "selected".equals(nextState)
                && (!sameState || nextSelectionId != selectionId);
        if (newSelection) {
            expanded = true;
            if (Double.isFinite(centerYRatio)) dockTop = centerYRatio > .5;
        } else if (!sameState
                && ("selecting".equals(nextState) || "preview".equals(nextState) || "saving".equals(nextState))) {
            expanded = false;
        }
        if (previewing) expanded = true;
        state = nextState;
        selectionId = nextSelectionId;
        return newSelection;
    }
}
