/*
 * Stand-in for pi4j's SpiDevice, the Raspberry Pi's SPI bus (see README): a loopback bus, MISO
 * wired to MOSI, so each transfer returns the bytes it was given.
 */
package com.pi4j.io.spi;

import java.io.IOException;
import java.util.Arrays;

public class SpiDevice {
    public byte[] write(byte[] data, int start, int length) throws IOException {
        return Arrays.copyOfRange(data, start, start + length);
    }
}
