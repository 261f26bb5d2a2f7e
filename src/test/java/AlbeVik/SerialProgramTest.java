package AlbeVik;

import static AlbeVik.Plc.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The program's Send, Receive, Master and Slave instructions on the serial stand-in. */
public class SerialProgramTest
{
    static Process Line;

    @BeforeClass
    public static void Start() throws Exception
    {
        Plc.Clear();
        Line = Line();
        // 2 gives the serial port to the program's instructions; Modbus uses 1.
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
        // 2 is the busy bit.
        assertEquals(2, AlbeVik.PlcIO[210]);
        byte[] Frame = Receive(2000);
        assertEquals(5, Frame.length);
        assertTrue(CRC.Test(Frame, 5));
        assertEquals(3, Frame[2]);
        // The done bit is taken only after the send has finished.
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
        // 3 data bytes plus 2 CRC bytes; only the data reaches the data block.
        assertEquals(5, AlbeVik.PlcIO[220]);
        assertArrayEquals(new byte[] {9, 8, 7}, Arrays.copyOfRange(AlbeVik.PlcEprom, 8192, 8195));
    }

    @Test
    public void MasterSendsTheRequestAndTakesTheReply() throws Exception
    {
        // request from data block 2, 8 bytes with the CRC; reply into PlcIO 240, at most 16 bytes,
        // its count PlcIO 230; done, busy, error, sent: PlcIO 232.0 .. .3; time-out 5 s, start
        // time PlcIO 234
        Put(400, 132, 4, new int[] {2, 0x20, 0}, Const(8), Var(1, 240), Const(16), Var(1, 230), Bit(0, 232, 0),
                Bit(0, 232, 1), Bit(0, 232, 2), Bit(0, 232, 3), Const(5000), Var(2, 234), A(448));
        // 6 request bytes; with the CRC that makes the 8 given above.
        Put(8192, 1, 3, 0, 0, 0, 2);
        Run(400);
        assertEquals(2, AlbeVik.PlcIO[232]);
        byte[] Request = Receive(2000);
        assertEquals(8, Request.length);
        assertTrue(CRC.Test(Request, 8));
        assertArrayEquals(Arrays.copyOfRange(AlbeVik.PlcEprom, 8192, 8198), Arrays.copyOf(Request, 6));
        Send(true, 1, 3, 4, 0x12, 0x34, 0x56, 0x78);
        assertTrue(WaitFor(() -> AlbeVik.SerDataAvailable, 2000));
        Run(400);
        // 7 reply bytes plus the CRC; 9 in PlcIO 232 is done and sent.
        assertEquals(9, AlbeVik.PlcIO[230]);
        assertEquals(9, AlbeVik.PlcIO[232]);
        assertArrayEquals(new byte[] {1, 3, 4, 0x12, 0x34, 0x56, 0x78}, Arrays.copyOfRange(AlbeVik.PlcIO, 240, 247));

        // done cleared: a new request, and a reply with a bad CRC sets the error bit
        AlbeVik.PlcIO[232] = 0;
        Run(400);
        assertEquals(8, Receive(2000).length);
        Send(false, 1, 3, 4, 0x12, 0x34, 0x56, 0x78, 0, 0);
        assertTrue(WaitFor(() -> AlbeVik.SerDataAvailable, 2000));
        Run(400);
        // 0x0C is error and sent.
        assertEquals(0x0C, AlbeVik.PlcIO[232]);
    }

    @Test
    public void SlaveTakesTheRequestAndSendsItsReply() throws Exception
    {
        // reply from data block 2 byte 8, 9 bytes with the CRC; request into PlcIO 260, at most 16
        // bytes, its count PlcIO 250; send done, busy, error, receive done, start: PlcIO 252.0 .. .4
        Put(500, 133, 4, new int[] {2, 0x20, 8}, Const(9), Var(1, 260), Const(16), Var(1, 250), Bit(0, 252, 0),
                Bit(0, 252, 1), Bit(0, 252, 2), Bit(0, 252, 3), Bit(0, 252, 4), A(544));
        // Data block 2 byte 8 is PlcEprom 8200: 7 reply bytes, 9 with the CRC.
        Put(8200, 1, 3, 4, 0x12, 0x34, 0x56, 0x78);
        Run(500);
        assertEquals(2, AlbeVik.PlcIO[252]);
        Send(true, 1, 3, 0, 0, 0, 2);
        assertTrue(WaitFor(() -> AlbeVik.SerDataAvailable, 2000));
        Run(500);
        // 0x0A is busy and receive done; the count 8 is 6 bytes plus the CRC.
        assertEquals(0x0A, AlbeVik.PlcIO[252]);
        assertEquals(8, AlbeVik.PlcIO[250]);
        assertArrayEquals(new byte[] {1, 3, 0, 0, 0, 2}, Arrays.copyOfRange(AlbeVik.PlcIO, 260, 266));

        // the start bit, as the user program sets it after receive done: the reply goes out
        AlbeVik.PlcIO[252] |= 0x10;
        Run(500);
        byte[] Reply = Receive(2000);
        assertEquals(9, Reply.length);
        assertTrue(CRC.Test(Reply, 9));
        assertArrayEquals(Arrays.copyOfRange(AlbeVik.PlcEprom, 8200, 8207), Arrays.copyOf(Reply, 7));
        Run(500);
        // 1 is send done.
        assertEquals(1, AlbeVik.PlcIO[252]);
    }
}
