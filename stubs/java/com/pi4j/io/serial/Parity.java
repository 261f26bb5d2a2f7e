/*
 * Stand-in for pi4j's Parity, part of the stand-in for the Raspberry Pi's UART (see README). The pty
 * that stands for the line here takes no line settings, so this value is only carried.
 */
package com.pi4j.io.serial;

public enum Parity {
    NONE, ODD, EVEN, MARK, SPACE
}
