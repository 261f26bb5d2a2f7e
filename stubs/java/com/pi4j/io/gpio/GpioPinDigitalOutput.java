/*
 * Stand-in for pi4j's GpioPinDigitalOutput, part of the stand-in for the Raspberry Pi's GPIO header
 * (see README): an output pin writes its level file on every change.
 */
package com.pi4j.io.gpio;

public class GpioPinDigitalOutput extends GpioPin {
    private PinState state;

    GpioPinDigitalOutput(Pin pin, PinState state) {
        super(pin);
        setState(state);
    }

    private void setState(PinState state) {
        this.state = state;
        write(pin.getAddress(), state);
    }

    public void high() {
        setState(PinState.HIGH);
    }

    public void low() {
        setState(PinState.LOW);
    }

    public void toggle() {
        setState(state == PinState.HIGH ? PinState.LOW : PinState.HIGH);
    }

    /** The level the pin takes when it is released. */
    public void setShutdownOptions(Boolean unexport, PinState state) {
        // Unexport is ignored here; pi4j honours it on shutdown.
        shutdownState = state;
    }
}
