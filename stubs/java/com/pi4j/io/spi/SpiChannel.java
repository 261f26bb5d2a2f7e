/*
 * Stand-in for pi4j's SpiChannel, part of the stand-in for the Raspberry Pi's SPI bus (see README).
 */
package com.pi4j.io.spi;

public enum SpiChannel {
    CS0, CS1
}
