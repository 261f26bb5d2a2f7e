package AlbeVik;

import static AlbeVik.Plc.*;
import static org.junit.Assert.*;

import java.util.Timer;
import java.util.TimerTask;
import org.junit.Test;

/**
 * The main loop with pins as files (wiringPi numbers): input 8 and output 9, run/stop button 7,
 * run LED 0, stop LED 2, shutdown detect 3.
 */
public class GpioTest
{
    @Test
    public void PinsButtonLedsAndPowerGlitch() throws Exception
    {
        Plc.Clear();
        AlbeVik.PlcSetupEprom[3874] = 0;
        AlbeVik.PlcSetupEprom[3897] = 1;                        // pin index 0 (GPIO 8): input
        AlbeVik.PlcSetupEprom[3898] = 2;                        // pin index 1 (GPIO 9): output
        Put(AlbeVik.PlcSetupEprom, 3923, 3, 16, 26, 21);         // button, run LED, stop LED, shutdown detect
        Put(AlbeVik.PlcSetupEprom, 15, A(6100));
        Put(6100, 1, Bit(0, 0, 0), A(6112), A(6120), 1);        // I0.0 -> Q0.0
        Put(6112, 3, Bit(0, 1024, 0), A(6120));
        // Shutdown detect is held high before Main, since a drop is what the monitor reacts to.
        Pin(3, 1);
        Main();
        // After start, the stop LED is on and the run LED is off.
        assertTrue(WaitFor(() -> Pin(2) == 1 && Pin(0) == 0, 1000));

        Pin(7, 1);
        // Pressing the button sets PlcEprom[1] to 2, and the LEDs swap after release.
        assertTrue(WaitFor(() -> AlbeVik.PlcEprom[1] == 2, 2000));
        Pin(7, 0);
        assertTrue(WaitFor(() -> Pin(2) == 0 && Pin(0) == 1, 1000));

        Pin(8, 1);
        // Input 8 reaches output 9 through the I0.0 -> Q0.0 program.
        assertTrue(WaitFor(() -> Pin(9) == 1, 1000));
        Pin(8, 0);
        assertTrue(WaitFor(() -> Pin(9) == 0, 1000));

        // The next press comes only once RunBtnSeal is back to 0, and it sets PlcEprom[1] to 0.
        assertTrue(WaitFor(() -> AlbeVik.RunBtnSeal == 0, 2000));
        Pin(7, 1);
        assertTrue(WaitFor(() -> AlbeVik.PlcEprom[1] == 0, 2000));
        Pin(7, 0);
        assertTrue(WaitFor(() -> Pin(2) == 1 && Pin(0) == 0, 1000));

        // The shutdown monitor saw the input drop, and it came back: the start again must not
        // leave the old timers running beside the new ones.
        Timer Old = TimerControl.EachMiliSecond;
        AlbeVik.ShutDown = 2;
        assertTrue(WaitFor(() -> TimerControl.EachMiliSecond != Old && AlbeVik.ShutDown == 0, 8000));
        // Timer.schedule throws IllegalStateException once the timer is cancelled, which proves
        // the old timer stopped.
        assertThrows(IllegalStateException.class, () -> Old.schedule(new TimerTask()
        {
            public void run()
            {
            }
        }, 1000));
    }
}
