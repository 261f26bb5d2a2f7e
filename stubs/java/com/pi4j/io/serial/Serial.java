/*
 * Stand-in for pi4j's Serial, the Raspberry Pi's UART (see README). open uses the device path named
 * by the system property serial.device, else the configured one; here a pty pair from socat serves
 * as the line. write sends the bytes to it, and a reader thread hands each chunk read to the
 * listeners, which stay registered across close and open.
 */
package com.pi4j.io.serial;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Serial {
    private final List<SerialDataEventListener> listeners = new CopyOnWriteArrayList<>();
    private volatile FileInputStream in;
    private FileOutputStream out;

    public void open(SerialConfig config) throws IOException {
        String device = System.getProperty("serial.device", config.device);
        FileInputStream input = new FileInputStream(device);
        out = new FileOutputStream(device);
        in = input;
        Thread reader = new Thread(() -> read(input), "serial " + device);
        reader.setDaemon(true);
        reader.start();
    }

    // Polls rather than blocks, so that the thread of a closed port never takes bytes meant for
    // the port opened after it.
    private void read(FileInputStream input) {
        try {
            while (in == input) {
                int count = input.available();
                if (count == 0) {
                    Thread.sleep(1);
                    continue;
                }
                byte[] chunk = new byte[count];
                count = input.read(chunk);
                SerialDataEvent event = new SerialDataEvent(Arrays.copyOf(chunk, count));
                for (SerialDataEventListener listener : listeners) {
                    listener.dataReceived(event);
                }
            }
        } catch (IOException | InterruptedException e) {
            // the port was closed
        }
    }

    public boolean isOpen() {
        return in != null;
    }

    public void close() throws IllegalStateException, IOException {
        FileInputStream input = in;
        in = null;
        if (input != null) {
            input.close();
            out.close();
        }
    }

    public void write(byte[] data) throws IllegalStateException, IOException {
        // A closed port throws IOException in this stub; pi4j throws IllegalStateException.
        if (in == null) {
            throw new IOException("serial port is not open");
        }
        out.write(data);
        out.flush();
    }

    public void addListener(SerialDataEventListener... listener) {
        listeners.addAll(Arrays.asList(listener));
    }
}
