/*
 * Stand-in for pi4j's SerialConfig, part of the stand-in for the Raspberry Pi's UART (see README):
 * the device path and line settings for Serial.open.
 */
package com.pi4j.io.serial;

public class SerialConfig {
    String device;
    Baud baud;
    DataBits dataBits;
    Parity parity;
    StopBits stopBits;
    FlowControl flowControl;

    public SerialConfig device(String device) {
        this.device = device;
        return this;
    }

    public SerialConfig baud(Baud baud) {
        this.baud = baud;
        return this;
    }

    public SerialConfig dataBits(DataBits dataBits) {
        this.dataBits = dataBits;
        return this;
    }

    public SerialConfig parity(Parity parity) {
        this.parity = parity;
        return this;
    }

    public SerialConfig stopBits(StopBits stopBits) {
        this.stopBits = stopBits;
        return this;
    }

    public SerialConfig flowControl(FlowControl flowControl) {
        this.flowControl = flowControl;
        return this;
    }
}
