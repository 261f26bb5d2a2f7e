/*
 * Drives timing from two java.util.Timer threads that share AlbeVik's static state. The one-second
 * task copies the wall-clock date and time into AlbeVik.PlcEprom and resets the millisecond
 * counter. The one-millisecond task advances the millisecond and time-of-day counters, runs
 * EachMilliSecond, and counts down the delay before a WriteEprom thread starts. SetSystemClock
 * cancels both timers and calls main again, which is why main creates fresh Timer objects.
 */
package AlbeVik;

import com.pi4j.wiringpi.Gpio;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Tato trida obsluhuje behem programu:
 * WatchDog
 * Timer
 * Kontrola stavu blokovych instrukci
 */
public class TimerControl {
    static Timer EachMiliSecond;
    static Timer EachSecond;
    /**
     * Metoda vedouci spusteni nekolika casovacich funkci potrebnych pri behu programu
     */
    public static void main() throws Exception{
        // Kazdou sekundu je volana metoda EachSecond()
        EachSecond = new Timer();
        EachSecond.scheduleAtFixedRate(new TimerTask() {
            @Override

            public void run() {
                EachSecond();
            }
        }, 1000, 1000);
        //************************************************************************************************
        // Kazdou milisekundu je volana metoda EachMilliSecond
        EachMiliSecond = new Timer();
        EachMiliSecond.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                AlbeVik.MilliSecond++;
                // Wraps 999 back to 0; EachSecond also resets it to 0, so within a second the
                // count may restart before it reaches 999.
                if (AlbeVik.MilliSecond > 999)
                    AlbeVik.MilliSecond = 0;
                // Stored high byte first: 999 = 0x03E7 puts 0x03 in byte 10 and 0xE7 in byte 11.
                AlbeVik.PlcEprom[10] = (byte) (AlbeVik.MilliSecond >>>8);
                AlbeVik.PlcEprom[11] = (byte) (AlbeVik.MilliSecond);
                // Milliseconds into the day, in bytes 348 to 351 with the most significant first;
                // EachSecond rewrites the value from the calendar and each tick adds one.
                long TotalMiliSec = (Helper.UByteToShort(AlbeVik.PlcEprom[348]) << 24) | (Helper.UByteToShort(AlbeVik.PlcEprom[349]) << 16) |
                        (Helper.UByteToShort(AlbeVik.PlcEprom[350]) << 8) | (Helper.UByteToShort(AlbeVik.PlcEprom[351]));
                TotalMiliSec++;
                AlbeVik.PlcEprom[348] = (byte) (TotalMiliSec >>>24);
                AlbeVik.PlcEprom[349] = (byte) (TotalMiliSec >>>16);
                AlbeVik.PlcEprom[350] = (byte) (TotalMiliSec >>>8);
                AlbeVik.PlcEprom[351] = (byte) (TotalMiliSec);
                EachMilliSecond();
                // Counts down once per tick, and zero means no write is pending. On the tick it
                // reaches zero the write starts on its own thread, so the Timer thread, which runs
                // its tasks one after another, is not held up.
                if(AlbeVik.WriteEpromDelay > 0 ){
                    AlbeVik.WriteEpromDelay--;
                    if(AlbeVik.WriteEpromDelay == 0){
                        new Thread(new WriteEprom()).start();
                    }
                }
            }
        }, 1, 1);
    }
    /**
     * Metoda je volana v kazde milisekunde, plni se v ni tyto prvky:
     * Stav bliku na vystupech
     * Timery
     * PWM
     * PID
     * WatchDog
     * Obnoveni stavu po vypadku napajeni
     */
    static void EachMilliSecond() {
        // Takes one off every queued status-block delay each tick, so a delay of 10 queued by
        // ThreadServer reaches 0 after ten ticks. Any exception while walking the list is
        // swallowed so the rest of the tick still runs.
        try{
            for (int ifor = 0; ifor < AlbeVik.StatusBlockDelay.size(); ifor++){
                AlbeVik.StatusBlockDelay.set(ifor,AlbeVik.StatusBlockDelay.get(ifor) - 1);
            }
        }
        catch (Exception ex){}
        // Once serial data has started, CharTimeOut counts milliseconds up to CharTimeOutSet;
        // after that, every tick sets SerDataAvailable.
        if (AlbeVik.SerDataStart) {
            if (AlbeVik.CharTimeOut >= AlbeVik.CharTimeOutSet) {
                AlbeVik.SerDataAvailable = true;
            }
            else {
                AlbeVik.CharTimeOut++;
            }
        }
        // SendTime is a floating count of milliseconds: 2.5 becomes 1.5, then 0.5, then -0.5. So
        // on the third tick the RS-485 enable pin is driven low, and SerialSendOk is set if
        // SerialBusy is true.
        if (AlbeVik.SendTime > 0.0){
            AlbeVik.SendTime--;
            if (AlbeVik.SendTime <= 0.0) {
                if (Hardware.Rs485Enb != null) {
                    Hardware.Rs485Enb.low();
                }
                if (AlbeVik.SerialBusy){
                    AlbeVik.SerialSendOk = true;
                }
            }
        }
        // A non-zero PlcEprom[1] selects the interrupt, timer, PWM, PID, blink-bit and watchdog
        // work; zero selects only the run-button and restart countdowns in the else branch.
        if (AlbeVik.PlcEprom[1] > 0) {
            // Counts only while PlcEprom[1] is 2 and bit 7 of the interrupt byte is clear. At zero
            // the count reloads from InterruptSet and bit 7 is set, which stops the counting until
            // that bit is cleared again.
            if (AlbeVik.PlcEprom[1] == 2 && AlbeVik.InterruptActual > 0 && (AlbeVik.PlcIO[AlbeVik.IntStrAdr]&0x80) == 0){
                AlbeVik.InterruptActual--;
                if (AlbeVik.InterruptActual == 0){
                    AlbeVik.InterruptActual = AlbeVik.InterruptSet;
                    AlbeVik.PlcIO[AlbeVik.IntStrAdr] = (byte) (AlbeVik.PlcIO[AlbeVik.IntStrAdr]|0x80);
                    AlbeVik.InterruptActive = true;
                }
            }
            for (int ifor = 0; ifor < 256; ifor++) {
                // Modes 1, 2 and 4 count TimerSetValue down by one per tick and act on the first
                // tick that finds it at zero. For example, a value of 3 is decremented on three
                // ticks and the output bit is written on the fourth. Any other non-zero mode does
                // nothing here.
                if (AlbeVik.TimerActive[ifor] != 0) { // casovac je spusten
                    switch (AlbeVik.TimerActive[ifor]) {
                        case (1): // Prodlevovy timer - timer ON behu a vypnuti vstupu
                            if (AlbeVik.TimerSetValue[ifor] > 0) {// dobehne timer?
                                AlbeVik.TimerSetValue[ifor]--; // pocitej dale
                            } else {// enable vystup
                                // Mode 1 stays active, so this bit is written as 1 again on every
                                // later tick.
                                AlbeVik.PlcIO[3072 + ifor] = 1;// Adresa prvniho bitu v pam. = 3072
                            }
                            break;
                        case (2): // spustenym vstupem spust, vypni po dobehnuti
                            if (AlbeVik.TimerSetValue[ifor] > 0) {// dobehne timer?
                                AlbeVik.TimerSetValue[ifor]--; // pocitej dale
                            } else {// vypni
                                // Only mode 2 switches itself off; modes 1 and 4 stay active and
                                // keep writing their output bit.
                                AlbeVik.TimerActive[ifor] = 0;
                                AlbeVik.PlcIO[3072 + ifor] = 0;
                            }
                            break;
                        case (4): // Prodlevovy timer - timer OFF po dobehu vypne vystup
                            if (AlbeVik.TimerSetValue[ifor] > 0) {// dobehne timer?
                                AlbeVik.TimerSetValue[ifor]--; // pocitej dale
                            } else {// vypni vystup
                                AlbeVik.PlcIO[3072 + ifor] = 0;// Adresa prvniho bitu v pam. = 3072
                            }
                            break;
                    }
                }
                if (AlbeVik.PwmActive[ifor] == 1) { // je aktivni PWM
                    // PwmValue runs from 0 to PwmSetPeriod inclusive, so a period of 9 repeats
                    // every 10 ms.
                    if (AlbeVik.PwmValue[ifor] < AlbeVik.PwmSetPeriod[ifor])
                        AlbeVik.PwmValue[ifor]++;
                    else
                        AlbeVik.PwmValue[ifor] = 0;
                }
                if (AlbeVik.PidActive[ifor] == 1) { // PID
                    // Counts down to 0 and stays there, because nothing in this method reloads it.
                    if (AlbeVik.PidPeriod[ifor] > 0) {// dobehne timer?
                        AlbeVik.PidPeriod[ifor]--; // pocitej dale
                    } else {// perioda dobehla
                        AlbeVik.PidPeriod[ifor] = 0;
                    }
                }
            }
            // System bity

            /*Bit - blik 500Hz*/
            if ((AlbeVik.PlcEprom[0] >>> 1 & 0x01) == 1) {
                AlbeVik.PlcEprom[0] &= 0xFD;
            }else {
                AlbeVik.PlcEprom[0] |= 0x02;
            }
            if (AlbeVik.MilliSecond % 10 == 0) {
                /*Bit - Blik 50Hz*/
                if ((AlbeVik.PlcEprom[0] >>> 2 & 0x01) == 1) {
                    AlbeVik.PlcEprom[0] &= 0xFB;
                }else {
                    AlbeVik.PlcEprom[0] |= 0x04;
                }
                if (AlbeVik.MilliSecond % 50 == 0) {
                    // In this branch it is checked only every 50 ms, so it drops by 50 per check
                    // to match the one-per-tick rate of the other branch. A value of 200 with the
                    // pin reading low runs out after four checks.
                    if (AlbeVik.RunBtnSeal > 0 && Hardware.RunStopButton != null && Gpio.digitalRead(Hardware.RunStopButtonPinNo) == 0) {
                        AlbeVik.RunBtnSeal = AlbeVik.RunBtnSeal - 50;
                    }

                    /*Bit - Blik 10Hz*/
                    if ((AlbeVik.PlcEprom[0] >>> 3 & 0x01) == 1) {
                        AlbeVik.PlcEprom[0] &= 0xF7;
                    }
                    else {
                        AlbeVik.PlcEprom[0] |= 0x08;
                    }
                    if (AlbeVik.MilliSecond % 100 == 0) {
                        /*Bit - Blik 5Hz*/
                        if ((AlbeVik.PlcEprom[0] >>> 4 & 0x01) == 1){
                            AlbeVik.PlcEprom[0] &= 0xEF;
                        }
                        else {
                            AlbeVik.PlcEprom[0] |= 0x10;
                        }
                    }
                    if (AlbeVik.MilliSecond % 250 == 0) {
                        /*Bit - Blik 2Hz*/
                        if ((AlbeVik.PlcEprom[0] >>> 5 & 0x01) == 1) {
                            AlbeVik.PlcEprom[0] &= 0xDF;
                        }else {
                            AlbeVik.PlcEprom[0] |= 0x20;
                        }
                        if (AlbeVik.MilliSecond % 500 == 0) {
                            /*Bit - Blik 1Hz*/
                            if ((AlbeVik.PlcEprom[0] >>> 6 & 0x01) == 1) {
                                AlbeVik.PlcEprom[0] &= 0xBF;
                            }
                            else{
                                AlbeVik.PlcEprom[0] |= 0x40;
                            }
                            if (AlbeVik.MilliSecond == 0) {
                                /*Bit - Blik 0.5Hz*/
                                if ((AlbeVik.PlcEprom[0] >>> 7 & 0x01) == 1) {
                                    AlbeVik.PlcEprom[0] &= 0x7F;
                                }
                                else{
                                    AlbeVik.PlcEprom[0] |= 0x80;
                                }
                            }
                        }
                    }

                }
            }
            // WatchDogAct only rises here. With WatchDogSet 100 it climbs from 0 to 101 over 101
            // ticks, and Helper.WatchDogInterrupt is then called on every tick while the count
            // stays above 100.
            if (AlbeVik.WatchDogEnb){
                if (AlbeVik.WatchDogAct > AlbeVik.WatchDogSet )
                    Helper.WatchDogInterrupt();
                else
                    AlbeVik.WatchDogAct++;
            }
        }
        else {
            if (AlbeVik.RunBtnSeal > 0 && Hardware.RunStopButton != null && Gpio.digitalRead(Hardware.RunStopButtonPinNo) == 0) {
                AlbeVik.RunBtnSeal--;

            }
            // RequiredStart is set once, on the tick when Restart falls from 1 to 0.
            if (AlbeVik.Restart > 0) {
                AlbeVik.Restart--;
                if (AlbeVik.Restart == 0 ) {
                    AlbeVik.RequiredStart = 1;
                }
            }
        }
    }

    /**
     * Jendou za sekundu dojde k aktualizaci systemove casu
     */
    static void EachSecond () {
        // Realigns the millisecond counter and bytes 10 and 11 to the start of a second.
        AlbeVik.MilliSecond = 0;
        AlbeVik.PlcEprom[10] = 0;
        AlbeVik.PlcEprom[11] = 0;
        Calendar cal = Calendar.getInstance();
        // Calendar's DAY_OF_WEEK runs from 1 for Sunday to 7, so this byte holds 0 to 6 with
        // Sunday as 0.
        AlbeVik.PlcEprom[9] = (byte) (cal.get(Calendar.DAY_OF_WEEK) - 1);
        AlbeVik.PlcEprom[8] = (byte) cal.get(Calendar.SECOND);
        AlbeVik.PlcEprom[7] = (byte) cal.get(Calendar.MINUTE);
        AlbeVik.PlcEprom[6] = (byte) cal.get(Calendar.HOUR_OF_DAY);
        AlbeVik.PlcEprom[5] = (byte) (cal.get(Calendar.DAY_OF_MONTH));
        AlbeVik.PlcEprom[4] = (byte) ((cal.get(Calendar.MONTH))+1); // +1 ... mesice 1-12
        // The year is stored high byte first, the same order SetSystemClock uses to read it back.
        AlbeVik.PlcEprom[2] = (byte) (cal.get(Calendar.YEAR)>>> 8);
        AlbeVik.PlcEprom[3] = (byte) (cal.get(Calendar.YEAR));
        // Doplnek, prumerna doba roku je 365.242196 dne = zhruba 4 roky
        int Day = cal.get(Calendar.DAY_OF_YEAR);
        // Day count from 1990: day of year 1 with 34 years elapsed gives 1 + 12410 + (8 - 1) =
        // 12418, stored in bytes 346 and 347 with the high byte first.
        int Year = cal.get(Calendar.YEAR) - 1990;
        int TotalDay = Day + Year * 365;
        TotalDay = TotalDay + ((Year/4) - 1);
        AlbeVik.PlcEprom[346] = (byte) (TotalDay >>>8);
        AlbeVik.PlcEprom[347] = (byte) (TotalDay);
        // Milliseconds since midnight at the whole second. Hour 10, minute 30, second 15 gives
        // 36,000,000 + 1,800,000 + 15,000 = 37,815,000, and the millisecond task then adds one per
        // tick until the next rewrite.
        long TotalMiliSec = cal.get(Calendar.HOUR_OF_DAY) * 60 * 60 * 1_000;
        TotalMiliSec = TotalMiliSec + (cal.get(Calendar.MINUTE) * 60 * 1_000);
        TotalMiliSec = TotalMiliSec + (cal.get(Calendar.SECOND) * 1_000);
        AlbeVik.PlcEprom[348] = (byte) (TotalMiliSec >>>24);
        AlbeVik.PlcEprom[349] = (byte) (TotalMiliSec >>>16);
        AlbeVik.PlcEprom[350] = (byte) (TotalMiliSec >>>8);
        AlbeVik.PlcEprom[351] = (byte) (TotalMiliSec);
    }
}
