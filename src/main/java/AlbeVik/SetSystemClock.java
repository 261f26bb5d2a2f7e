/*
 * Sets the operating-system clock and the hardware clock from the date and time held in
 * AlbeVik.PlcEprom bytes 2 to 8, then restarts the TimerControl timers. Both timers are stopped
 * first, so TimerControl.EachSecond cannot overwrite those bytes with the current time while they
 * are being read.
 */
package AlbeVik;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

class SetSystemClock implements Runnable{
    SetSystemClock () {}
    //******************************************************************************************************************
    @Override
    public void run() {
        TimerControl.EachMiliSecond.cancel();
        TimerControl.EachSecond.cancel();
        try {
            // nastaveni systemoveho casu.
            int Year = (Helper.UByteToShort(AlbeVik.PlcEprom[2]) * 256 +  Helper.UByteToShort(AlbeVik.PlcEprom[3]));
            // Fields are joined as plain decimal numbers, and SimpleDateFormat also accepts single
            // digits when it parses: day 5, month 3, year 2024 and 14, 7, 9 give "5-3-2024
            // 14:7:9".
            String DtString = AlbeVik.PlcEprom[5] + "-" + AlbeVik.PlcEprom[4] + "-" + Year + " " + AlbeVik.PlcEprom[6] + ":" + AlbeVik.PlcEprom[7] + ":" + AlbeVik.PlcEprom[8];
            DateFormat Df;
            Df = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
            Date Dt = Df.parse(DtString);
            Runtime.getRuntime().exec(new String[] {"date", "-s", Dt.toString()}).waitFor();  // done before hwclock -w copies it to the RTC
            Runtime.getRuntime().exec(new String[] {"hwclock", "-w"});
            // An open port is closed and opened again with Hardware.Config; an absent or closed
            // port is left as it is.
            if (Hardware.Serial != null && Hardware.Serial.isOpen()){
                Hardware.Serial.close();
                Hardware.Serial.open(Hardware.Config);
            }
        } catch (IOException | ParseException | InterruptedException ex) {
            try {AlbeVik.AddLog("TimerControl.SetSystemClock 1" + ex.toString());} catch (IOException e) {}
        }
        // This runs even after the failure above has been logged, so the timers come back even
        // when setting the clock failed; TimerControl.main builds new Timer objects because
        // cancelled ones cannot be scheduled again.
        try {Thread.sleep(100); TimerControl.main();}
        catch (Exception ex) {
            try {AlbeVik.AddLog("TimerControl.SetSystemClock 2" + ex.toString());} catch (IOException e) {}
        }

    }
}
