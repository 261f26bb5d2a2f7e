/*
 * Stand-in for pi4j's DataBits, part of the stand-in for the Raspberry Pi's UART (see README). The pty
 * that stands for the line here takes no line settings, so this value is only carried.
 */
package com.pi4j.io.serial;

public enum DataBits {
    _5, _6, _7, _8
}
