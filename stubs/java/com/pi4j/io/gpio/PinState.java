/*
 * Stand-in for pi4j's PinState, part of the stand-in for the Raspberry Pi's GPIO header (see
 * README).
 */
package com.pi4j.io.gpio;

public enum PinState {
    LOW, HIGH
}
