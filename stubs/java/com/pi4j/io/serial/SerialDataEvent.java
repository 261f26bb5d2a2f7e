/*
 * Stand-in for pi4j's SerialDataEvent, part of the stand-in for the Raspberry Pi's UART (see
 * README): one chunk of bytes read from the line.
 */
package com.pi4j.io.serial;

import java.io.IOException;

public class SerialDataEvent {
    private final byte[] bytes;

    SerialDataEvent(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() throws IOException {
        return bytes;
    }
}
