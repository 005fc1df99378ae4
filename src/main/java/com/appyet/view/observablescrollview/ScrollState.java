/*
 * Direction of a whole touch gesture, chosen by ObservableRecyclerView from its scroll offset at
 * down and at up.
 */
package com.appyet.view.observablescrollview;

public enum ScrollState {
    /**
     * The content did not move.
     */
    STOP,
    /**
     * The finger moved the content up, towards the end of the list.
     */
    UP,
    /**
     * The finger moved the content down, towards the start of the list.
     */
    DOWN
}
