/*
 * Stand-in for pi4j's GpioController, part of the stand-in for the Raspberry Pi's GPIO header (see
 * README): provisions pins onto their level files and, on release, sets each output to its
 * shutdown level.
 */
package com.pi4j.io.gpio;

import java.util.ArrayList;
import java.util.List;

public class GpioController {
    private final List<GpioPin> provisioned = new ArrayList<>();

    public GpioPinDigitalOutput provisionDigitalOutputPin(Pin pin, String name, PinState state) {
        // The name is ignored in this stub, unlike pi4j, where the pin takes it.
        GpioPinDigitalOutput output = new GpioPinDigitalOutput(pin, state);
        provisioned.add(output);
        return output;
    }

    public GpioPinDigitalInput provisionDigitalInputPin(Pin pin, PinPullResistance resistance) {
        if (resistance == PinPullResistance.PULL_UP) {
            GpioPin.PULLED_UP.add(pin.getAddress());
        } else {
            GpioPin.PULLED_UP.remove(pin.getAddress());
        }
        GpioPinDigitalInput input = new GpioPinDigitalInput(pin);
        provisioned.add(input);
        return input;
    }

    public void unprovisionPin(GpioPin... pins) {
        for (GpioPin pin : pins) {
            if (provisioned.remove(pin) && pin.shutdownState != null) {
                GpioPin.write(pin.pin.getAddress(), pin.shutdownState);
            }
        }
    }

    /** Pin change listeners are not supported by this stand-in, so there are none to remove. */
    public void removeAllListeners() {
    }

    public void shutdown() {
        unprovisionPin(provisioned.toArray(new GpioPin[0]));
    }
}
