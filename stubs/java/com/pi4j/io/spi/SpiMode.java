/*
 * Stand-in for pi4j's SpiMode, part of the stand-in for the Raspberry Pi's SPI bus (see README).
 * A loopback bus has no clock, so the mode is only carried.
 */
package com.pi4j.io.spi;

public enum SpiMode {
    MODE_0, MODE_1, MODE_2, MODE_3
}
