/*
 * Five gesture action codes and their digit-string form. The constructor reads one decimal digit
 * per character: "01234" gives up 0, down 1, left 2, right 3 and double tap 4. toString writes the
 * codes back in the same order, and equals and hashCode compare the array contents.
 */
package com.ralvevo.naroureader;

import java.util.Arrays;

/**
 * Action codes (0 to 8) of the control pad gestures. The persisted form is one digit per gesture
 * in the order up, down, left, right, double tap, as in GS.VIEWER_ACTION_BUTTON_ACTIONS_DEF.
 */
public class ViewerActionButtonActions {
    private final int[] actions = new int[5];

    public ViewerActionButtonActions(String serialized) {
        // A string shorter than five characters throws, and a non-digit character becomes -1.
        for (int i = 0; i < actions.length; ++i) actions[i] = Character.digit(serialized.charAt(i), 10);
    }

    public int getUp() { return actions[0]; }

    public int getDown() { return actions[1]; }

    public int getLeft() { return actions[2]; }

    public int getRight() { return actions[3]; }

    public int getDoubleTap() { return actions[4]; }

    public void setUp(int action) { actions[0] = action; }

    public void setDown(int action) { actions[1] = action; }

    public void setLeft(int action) { actions[2] = action; }

    public void setRight(int action) { actions[3] = action; }

    public void setDoubleTap(int action) { actions[4] = action; }

    @Override
    public boolean equals(Object o) {
        return o instanceof ViewerActionButtonActions
                && Arrays.equals(actions, ((ViewerActionButtonActions) o).actions);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(actions);
    }

    @Override
    public String toString() {
        // One character per code for codes 0 to 8, so the capacity is exact.
        StringBuilder sb = new StringBuilder(actions.length);
        for (int action : actions) sb.append(action);
        return sb.toString();
    }
}
