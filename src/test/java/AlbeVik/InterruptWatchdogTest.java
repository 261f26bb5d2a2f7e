package AlbeVik;

import static AlbeVik.Plc.*;
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The interrupt block every 20 ms, and the watchdog (50 ms, restart on) under the main loop: the
 * restarted run's first scan runs whole.
 */
public class InterruptWatchdogTest
{
    @Test
    public void InterruptBlockAndWatchdog() throws Exception
    {
        Plc.Clear();
        AlbeVik.PlcSetupEprom[3874] = 0;
        // Two bytes, high byte first: 0, 50 is 50 ms. The interrupt period below is read the same
        // way.
        Put(AlbeVik.PlcSetupEprom, 3866, 0, 50);                // watchdog 50 ms
        Put(AlbeVik.PlcSetupEprom, 3887, 0, 20);                // interrupt every 20 ms
        AlbeVik.PlcSetupEprom[3927] = 1;                        // restart after a watchdog stop
        // The setup holds block addresses 5 bytes apart: interrupt block at 10, cyclic block at
        // 15.
        Put(AlbeVik.PlcSetupEprom, 10, A(7000));
        Put(AlbeVik.PlcSetupEprom, 15, A(7100));
        // interrupt block: PlcIO 120 + 1, then the interrupt flag (PlcIO 2048 bit 7) reset
        Put(7000, 34, Const(1), Var(1, 120), A(7012));
        Put(7012, 5, Bit(0, 2048, 7), A(7020));
        // cyclic block: with PlcIO 130.0 set, a jump to itself; then first scan bit -> PlcIO 140 + 1
        Put(7100, 1, Bit(0, 130, 0), A(7112), A(7116), 1);
        // Opcode 253 jumping to its own address never ends the scan, so the 50 ms watchdog trips.
        Put(7112, 253, A(7112));
        Put(7116, 1, Bit(1, 0, 0), A(7128), A(7140), 1);
        Put(7128, 34, Const(1), Var(1, 140), A(7140));
        Main();
        // 1 asks for a start; the main loop sets the mode byte to 2 once running.
        AlbeVik.PlcEprom[1] = 1;
        assertTrue(WaitFor(() -> AlbeVik.PlcEprom[1] == 2, 2000));
        long Start = System.currentTimeMillis();
        assertTrue(WaitFor(() -> AlbeVik.PlcIO[120] >= 3, 2000));
        // At most one interrupt per 20 ms since Start, plus 2 for the scheduling slack.
        assertTrue(AlbeVik.PlcIO[120] <= (System.currentTimeMillis() - Start) / 20 + 2);
        assertEquals(1, AlbeVik.PlcIO[140]);

        AlbeVik.PlcIO[130] = 1;
        assertTrue(WaitFor(() -> AlbeVik.PlcEprom[1] == 0, 2000));
        // 9 is the watchdog's record code in the first error record.
        assertEquals(9, AlbeVik.PlcEprom[20]);
        // the run loop logs a mode change (7) between the two watchdog records when it reads
        // PrgErr before the timer's watchdog sets it and the mode byte after; the two threads can
        // also write their records at once, so the record at 40 is not checked
        assertTrue(AlbeVik.PlcEprom[30] == 9 || AlbeVik.PlcEprom[30] == 7);
        assertTrue(WaitFor(() -> AlbeVik.PlcEprom[1] == 2, 2000));
        Thread.sleep(50);
        assertEquals(1, AlbeVik.PlcIO[140]);
    }
}
