package AlbeVik;

import static AlbeVik.Plc.*;
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * A program with start, cyclic and stop blocks, a program block, a function block and a data
 * block, run by the main loop.
 */
public class ProgramRunTest
{
    @Test
    public void StartCyclicAndStopBlocks() throws Exception
    {
        Plc.Clear();
        AlbeVik.PlcSetupEprom[3874] = 0;
        Put(AlbeVik.PlcSetupEprom, 0, A(6000));                 // start block
        Put(AlbeVik.PlcSetupEprom, 15, A(6100));                // cyclic block
        Put(AlbeVik.PlcSetupEprom, 5, A(6500));                 // stop block
        Put(AlbeVik.PlcSetupEprom, 25, A(6300));                // program block 1
        Put(AlbeVik.PlcSetupEprom, 1300, A(6400));              // function block 0
        // Data block entries are 5 bytes: address, then length; block 2 is 16 bytes at 8192.
        Put(AlbeVik.PlcSetupEprom, 2585, A(8192), 0, 16);       // data block 2: 16 bytes at 8192

        // start block: PlcIO 101 + 1
        Put(6000, 34, Const(1), Var(1, 101), A(6012));
        // cyclic block: first scan bit (data block 1 is the status area) -> PlcIO 102 + 1
        int At = Put(6100, 1, Bit(1, 0, 0), A(6112), A(6124), 1);
        At = Put(At, 34, Const(1), Var(1, 102), A(6124));
        // I0.0 -> Q0.0
        At = Put(At, 1, Bit(0, 0, 0), A(At + 12), A(At + 20), 1);
        At = Put(At, 3, Bit(0, 1024, 0), A(At + 8));
        // I0.1 -> timer 0 on delay, 300 ms, the time left in PlcIO 110
        At = Put(At, 1, Bit(0, 0, 1), A(At + 12), A(At + 25), 1);
        // 1 + 1 + 5 + 3 + 3 = 13 bytes: opcode, timer number, time, time left, next address.
        At = Put(At, 52, 0, Const(300), Var(4, 110), A(At + 13));
        // timer 0 -> Q0.1
        At = Put(At, 1, Bit(0, 3072, 0), A(At + 12), A(At + 20), 1);
        At = Put(At, 3, Bit(0, 1024, 1), A(At + 8));
        // program block 1; function block 0 with Q0.3 as its bit parameter
        At = Put(At, 54, 1, A(At + 5));
        At = Put(At, 55, 0, 5, new int[] {0, 0, 0x04, 0x00, 3}, A(At + 11));
        // 0x5A to data block 2, byte 0
        Put(At, 46, Const(0x5A), new int[] {2, 0x20, 0}, A(At + 12));
        // program block 1: Q0.2; function block 0: its parameter
        Put(6300, 3, Bit(0, 1024, 2), A(6308));
        Put(6400, 1, 0, 0, 3, new int[] {0, 0x10, 0, 0}, A(6411));
        // stop block: 0x77 to data block 2, byte 1
        Put(6500, 46, Const(0x77), new int[] {2, 0x20, 1}, A(6512));
        Main();

        AlbeVik.PlcEprom[1] = 1;
        assertTrue(WaitFor(() -> AlbeVik.PlcEprom[1] == 2, 2000));
        Thread.sleep(100);
        assertEquals(1, AlbeVik.PlcIO[101]);
        assertEquals(1, AlbeVik.PlcIO[102]);
        // 0x0C is Q0.2 from the program block and Q0.3 from the function block parameter.
        assertEquals(0x0C, AlbeVik.PlcIO[1024]);
        assertEquals(0x5A, AlbeVik.PlcEprom[8192]);
        // Longest cycle in two bytes, high byte first, and under 256 ms here.
        assertTrue(AlbeVik.PlcEprom[14] == 0 && AlbeVik.PlcEprom[15] > 0);     // longest cycle, ms

        AlbeVik.PlcIO[0] = 1;
        // 0x0D adds Q0.0.
        assertTrue(WaitFor(() -> AlbeVik.PlcIO[1024] == 0x0D, 1000));
        AlbeVik.PlcIO[0] = 2;
        long Start = System.currentTimeMillis();
        // 0x0E: Q0.0 off, Q0.1 set by the timer.
        assertTrue(WaitFor(() -> AlbeVik.PlcIO[1024] == 0x0E, 2000));
        assertTrue(System.currentTimeMillis() - Start >= 250);
        assertEquals(0, Helper.GetPlcIOUnSigDWord(110));

        // 3 asks for a stop; the stop block runs and the mode byte goes to 0.
        AlbeVik.PlcEprom[1] = 3;
        assertTrue(WaitFor(() -> AlbeVik.PlcEprom[1] == 0, 2000));
        assertEquals(0x77, AlbeVik.PlcEprom[8193]);
        Thread.sleep(50);
        // Outputs are cleared after the stop.
        assertEquals(0, AlbeVik.PlcIO[1024]);
    }
}
