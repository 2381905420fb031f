package com.appyet.view.observablescrollview;

/** The direction of a finished drag: UP when the finger moved up (the list scrolled on), DOWN the other way. */
public enum ScrollState {
    STOP, UP, DOWN
}
