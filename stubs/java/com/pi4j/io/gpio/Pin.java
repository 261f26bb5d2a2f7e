/*
 * Stand-in for pi4j's Pin, part of the stand-in for the Raspberry Pi's GPIO header (see README):
 * a header pin, named "GPIO n" after its wiringPi number n, which is also its address.
 */
package com.pi4j.io.gpio;

public class Pin {
    private final int address;

    Pin(int address) {
        this.address = address;
    }

    public int getAddress() {
        return address;
    }

    public String getName() {
        return "GPIO " + address;
    }
}
