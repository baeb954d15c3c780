/*
 * Callback contract that the floating button calls on its owner.
 */
package com.evtalix.h5qp.floatwindow;

/**
 * What the floating button reports: a tap, the end of a drag, a drag.
 */
public interface FloatViewListener {
    void onClick();

    void onMoved();

    void onDragged();
}
