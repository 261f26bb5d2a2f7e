/*
 * Stand-in for pi4j's wiringpi.Gpio, part of the stand-in for the Raspberry Pi's GPIO header (see
 * README): reads a pin's level file.
 */
package com.pi4j.wiringpi;

import com.pi4j.io.gpio.GpioPin;

public class Gpio {
    public static int digitalRead(int pin) {
        return GpioPin.read(pin);
    }
}
