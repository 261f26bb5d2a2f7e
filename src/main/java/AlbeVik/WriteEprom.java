/*
 * Records whether PlcEprom[1] is non-zero as 1 or 0 in PlcSetupEprom[3890], then calls
 * AlbeVik.WriteEprom and logs any IOException. TimerControl starts it on a new thread once
 * WriteEpromDelay counts down to zero.
 */
package AlbeVik;

import java.io.IOException;

/**
 * Tato trida zajistuje zapis pameti EPROM
 */
class WriteEprom implements Runnable {
    //******************************************************************************************************************
    @Override
    public void run() {
        try {
            if (AlbeVik.PlcEprom[1] != 0x00)
                AlbeVik.PlcSetupEprom[3890] = 1;
            else
                AlbeVik.PlcSetupEprom[3890] = 0;
            AlbeVik.WriteEprom();
        } catch (IOException ex) {
            try {
                AlbeVik.AddLog("TimerControl.WriteEprom " + ex.toString());
            } catch (IOException e) {
            }
        }
    }
}
