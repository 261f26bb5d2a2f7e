/*
 * Stand-in for pi4j's SerialFactory, part of the stand-in for the Raspberry Pi's UART (see README).
 */
package com.pi4j.io.serial;

public class SerialFactory {
    public static Serial createInstance() {
        return new Serial();
    }
}
