/*
 * Stand-in for pi4j's GpioPinDigitalInput, part of the stand-in for the Raspberry Pi's GPIO header
 * (see README): an input pin, read through com.pi4j.wiringpi.Gpio.digitalRead.
 */
package com.pi4j.io.gpio;

public class GpioPinDigitalInput extends GpioPin {
    GpioPinDigitalInput(Pin pin) {
        super(pin);
    }

    /** An input is not driven, so there is nothing to undo on shutdown. */
    public void setShutdownOptions(Boolean unexport) {
    }
}
