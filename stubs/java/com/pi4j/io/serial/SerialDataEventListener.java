/*
 * Stand-in for pi4j's SerialDataEventListener, part of the stand-in for the Raspberry Pi's UART
 * (see README).
 */
package com.pi4j.io.serial;

public interface SerialDataEventListener {
    void dataReceived(SerialDataEvent event);
}
