package com.ralvevo.naroureader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class ViewerActionButtonActionsTest {
    @Test
    public void readsAndWritesOneDigitPerGesture() {
        ViewerActionButtonActions actions = new ViewerActionButtonActions("45128");
        assertEquals(4, actions.getUp());
        assertEquals(8, actions.getDoubleTap());
        actions.setLeft(7);
        assertEquals("45728", actions.toString());
        assertEquals(actions, new ViewerActionButtonActions("45728"));
        assertNotEquals(actions, new ViewerActionButtonActions("45128"));
    }
}
