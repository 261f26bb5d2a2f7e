/*
 * Stand-in for pi4j's PinPullResistance, part of the stand-in for the Raspberry Pi's GPIO header
 * (see README): a pin provisioned PULL_UP reads 1 while nothing drives it.
 */
package com.pi4j.io.gpio;

public enum PinPullResistance {
    OFF, PULL_DOWN, PULL_UP
}
