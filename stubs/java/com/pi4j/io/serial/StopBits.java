/*
 * Stand-in for pi4j's StopBits, part of the stand-in for the Raspberry Pi's UART (see README). The pty
 * that stands for the line here takes no line settings, so this value is only carried.
 */
package com.pi4j.io.serial;

public enum StopBits {
    _1, _2
}
