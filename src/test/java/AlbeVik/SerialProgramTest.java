package AlbeVik;

import static AlbeVik.Plc.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The program's Send and Receive instructions on the serial stand-in. */
public class SerialProgramTest
{
    static Process Line;

    @BeforeClass
    public static void Start() throws Exception
    {
        Plc.Clear();
        Line = Line();
        AlbeVik.PlcSetupEprom[3869] = 2;                        // serial port for the program
        AlbeVik.PlcSetupEprom[3874] = 0;
        Put(AlbeVik.PlcSetupEprom, 2585, A(8192), 0, 16);       // data block 2: 16 bytes at 8192
        AlbeVik.StartUp();
        TimerControl.main();
        AlbeVik.PlcEprom[1] = 2;
    }

    @AfterClass
    public static void Stop()
    {
        Line.destroy();
    }

    @Test
    public void SendWritesTheFrameWithItsCrc() throws Exception
    {
        // 5 bytes from PlcIO 200, CRC on; done, busy, error: PlcIO 210.0, .1, .2
        Put(100, 104, 4, Var(1, 200), Const(5), Bit(0, 210, 0), Bit(0, 210, 1), Bit(0, 210, 2), A(125));
        Put(AlbeVik.PlcIO, 200, 1, 2, 3);
        Run(100);
        assertEquals(2, AlbeVik.PlcIO[210]);
        byte[] Frame = Receive(2000);
        assertEquals(5, Frame.length);
        assertTrue(CRC.Test(Frame, 5));
        assertEquals(3, Frame[2]);
        assertTrue(WaitFor(() -> AlbeVik.SerialSendOk, 1000));
        Run(100);
        assertEquals(1, AlbeVik.PlcIO[210]);
    }

    @Test
    public void ReceiveCopiesTheFrameIntoADataBlock() throws Exception
    {
        // into data block 2 from byte 0, at most 10 bytes, CRC on; count PlcIO 220; done, busy,
        // error: PlcIO 222.0, .1, .2
        Put(300, 103, 4, new int[] {2, 0x20, 0}, Const(10), Var(1, 220), Bit(0, 222, 0), Bit(0, 222, 1), Bit(0, 222, 2), A(328));
        Run(300);
        assertEquals(2, AlbeVik.PlcIO[222]);
        Send(true, 9, 8, 7);
        assertTrue(WaitFor(() -> AlbeVik.SerDataAvailable, 2000));
        Run(300);
        assertEquals(1, AlbeVik.PlcIO[222]);
        assertEquals(5, AlbeVik.PlcIO[220]);
        assertArrayEquals(new byte[] {9, 8, 7}, Arrays.copyOfRange(AlbeVik.PlcEprom, 8192, 8195));
    }
}
