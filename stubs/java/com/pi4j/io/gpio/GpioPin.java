/*
 * Stand-in for pi4j's GpioPin, part of the stand-in for the Raspberry Pi's GPIO header (see
 * README). Each pin's level is a file named by its wiringPi number in the folder given by the
 * system property gpio.dir (default "gpio" in the working directory), holding 0 or 1. A missing
 * file reads 1 for a pin provisioned PULL_UP, else 0.
 */
package com.pi4j.io.gpio;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class GpioPin {
    static final Set<Integer> PULLED_UP = ConcurrentHashMap.newKeySet();
    final Pin pin;
    PinState shutdownState;

    GpioPin(Pin pin) {
        this.pin = pin;
    }

    public String getName() {
        return pin.getName();
    }

    static Path file(int address) {
        return Paths.get(System.getProperty("gpio.dir", "gpio"), Integer.toString(address));
    }

    /** The level of the pin with this wiringPi number: 0 or 1. */
    public static int read(int address) {
        try {
            String level = new String(Files.readAllBytes(file(address)), StandardCharsets.US_ASCII);
            return level.trim().equals("1") ? 1 : 0;
        } catch (IOException e) {
            return PULLED_UP.contains(address) ? 1 : 0;
        }
    }

    static void write(int address, PinState state) {
        try {
            Files.createDirectories(file(address).getParent());
            Files.write(file(address), (state == PinState.HIGH ? "1\n" : "0\n").getBytes(StandardCharsets.US_ASCII));
        } catch (IOException e) {
            throw new IllegalStateException("GPIO " + address + ": " + e);
        }
    }
}
