/*
 * Stand-in for pi4j's GpioFactory, part of the stand-in for the Raspberry Pi's GPIO header (see
 * README).
 */
package com.pi4j.io.gpio;

public class GpioFactory {
    /**
     * Each call gives a new controller in this stub; pi4j keeps one.
     */
    public static GpioController getInstance() {
        return new GpioController();
    }
}
