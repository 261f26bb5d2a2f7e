/*
 * Stand-in for pi4j's Baud, part of the stand-in for the Raspberry Pi's UART (see README). The pty
 * that stands for the line here takes no line settings, so this value is only carried.
 */
package com.pi4j.io.serial;

public enum Baud {
    _1200, _2400, _4800, _9600, _19200, _38400, _57600, _115200, _230400
}
