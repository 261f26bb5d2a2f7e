/*
 * Stand-in for pi4j's SpiFactory, part of the stand-in for the Raspberry Pi's SPI bus (see README).
 */
package com.pi4j.io.spi;

import java.io.IOException;

public class SpiFactory {
    public static SpiDevice getInstance(SpiChannel channel, int speed, SpiMode mode) throws IOException {
        return new SpiDevice();
    }
}
