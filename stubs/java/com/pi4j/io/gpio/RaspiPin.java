/*
 * Stand-in for pi4j's RaspiPin, part of the stand-in for the Raspberry Pi's GPIO header (see
 * README): the header pins by wiringPi number.
 */
package com.pi4j.io.gpio;

/**
 * This stub defines only wiringPi numbers 0 to 29, while pi4j's RaspiPin also defines GPIO_30 and
 * GPIO_31.
 */
public class RaspiPin {
    public static final Pin GPIO_00 = new Pin(0);
    public static final Pin GPIO_01 = new Pin(1);
    public static final Pin GPIO_02 = new Pin(2);
    public static final Pin GPIO_03 = new Pin(3);
    public static final Pin GPIO_04 = new Pin(4);
    public static final Pin GPIO_05 = new Pin(5);
    public static final Pin GPIO_06 = new Pin(6);
    public static final Pin GPIO_07 = new Pin(7);
    public static final Pin GPIO_08 = new Pin(8);
    public static final Pin GPIO_09 = new Pin(9);
    public static final Pin GPIO_10 = new Pin(10);
    public static final Pin GPIO_11 = new Pin(11);
    public static final Pin GPIO_12 = new Pin(12);
    public static final Pin GPIO_13 = new Pin(13);
    public static final Pin GPIO_14 = new Pin(14);
    public static final Pin GPIO_15 = new Pin(15);
    public static final Pin GPIO_16 = new Pin(16);
    public static final Pin GPIO_17 = new Pin(17);
    public static final Pin GPIO_18 = new Pin(18);
    public static final Pin GPIO_19 = new Pin(19);
    public static final Pin GPIO_20 = new Pin(20);
    public static final Pin GPIO_21 = new Pin(21);
    public static final Pin GPIO_22 = new Pin(22);
    public static final Pin GPIO_23 = new Pin(23);
    public static final Pin GPIO_24 = new Pin(24);
    public static final Pin GPIO_25 = new Pin(25);
    public static final Pin GPIO_26 = new Pin(26);
    public static final Pin GPIO_27 = new Pin(27);
    public static final Pin GPIO_28 = new Pin(28);
    public static final Pin GPIO_29 = new Pin(29);
}
