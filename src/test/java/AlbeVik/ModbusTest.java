/*
 * Drives the Modbus slave end to end. One setup starts the PLC, its timers, a TCP server on a free
 * port and a serial process, and every test then uses the same client socket or serial line. All
 * state sits in static fields shared by the tests, so the tests that fill the status request
 * queues also empty them.
 */
package AlbeVik;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Modbus through the TCP server on a free port and through the serial stand-in, unit id 200. */
public class ModbusTest
{
    static Process Line;
    static Socket Client;

    @BeforeClass
    public static void Start() throws Exception
    {
        Plc.Clear();
        Plc.DeleteFiles();
        Line = Plc.Line();
        AlbeVik.PlcSetupEprom[3868] = (byte) 200;
        // Byte 3869 set to 1 lets the slave also answer on the serial port.
        AlbeVik.PlcSetupEprom[3869] = 1;
        AlbeVik.PlcSetupEprom[3874] = 0;
        AlbeVik.StartUp();
        TimerControl.main();
        int Port;
        // Binding to port 0 picks a free port, and the socket is closed again so the server can
        // take it.
        try (ServerSocket Free = new ServerSocket(0))
        {
            Port = Free.getLocalPort();
        }
        TCPServer.main(Port);
        Plc.WaitFor(() -> {
            try
            {
                Client = new Socket("127.0.0.1", Port);
                return true;
            }
            catch (Exception ex)
            {
                return false;
            }
        }, 5000);
        Client.setSoTimeout(3000);
    }

    @AfterClass
    public static void Stop()
    {
        Line.destroy();
    }

    /** Sends the PDU to unit 200 and returns the reply PDU. */
    static byte[] Tcp(int... Pdu) throws Exception
    {
        // Frame: transaction id 0x1234, protocol 0, a length that counts the unit id plus the PDU
        // but is set in its low byte only, so a PDU must stay under 255 bytes, then unit id 200
        // and the PDU.
        byte[] Frame = new byte[7 + Pdu.length];
        Plc.Put(Frame, 0, 0x12, 0x34, 0, 0, 0, Pdu.length + 1, 200, Pdu);
        Client.getOutputStream().write(Frame);
        DataInputStream In = new DataInputStream(Client.getInputStream());
        byte[] Header = new byte[7];
        In.readFully(Header);
        assertArrayEquals(new byte[] {0x12, 0x34, 0, 0}, Arrays.copyOf(Header, 4));
        assertEquals((byte) 200, Header[6]);
        byte[] Reply = new byte[Modbus.TcpDataLength(Header) - 1];
        In.readFully(Reply);
        return Reply;
    }

    static byte[] Bytes(int... Values)
    {
        byte[] Bytes = new byte[Values.length];
        Plc.Put(Bytes, 0, Values);
        return Bytes;
    }

    @Test
    public void CoilsAndRegistersOverTcp() throws Exception
    {
        // Coil 0x2003 = 8195 is bit 3 of PlcIO byte 1024, so turning it on with 0xFF00 gives
        // PlcIO[1024] = 8, and reading 8 coils from 0x2000 returns that byte.
        assertArrayEquals(Bytes(5, 0x20, 0x03, 0xFF, 0), Tcp(5, 0x20, 0x03, 0xFF, 0));
        assertEquals(8, AlbeVik.PlcIO[1024]);
        assertArrayEquals(Bytes(1, 1, 0x08), Tcp(1, 0x20, 0x00, 0, 8));

        // Registers 50 and 51 are PlcIO bytes 100 to 103, high byte first; the write reply echoes
        // the first five PDU bytes.
        assertArrayEquals(Bytes(0x10, 0, 50, 0, 2), Tcp(0x10, 0, 50, 0, 2, 4, 0x12, 0x34, 0x56, 0x78));
        assertArrayEquals(Bytes(0x12, 0x34, 0x56, 0x78), Arrays.copyOfRange(AlbeVik.PlcIO, 100, 104));
        assertArrayEquals(Bytes(3, 4, 0x12, 0x34, 0x56, 0x78), Tcp(3, 0, 50, 0, 2));
    }

    @Test
    public void ExceptionReplies() throws Exception
    {
        // Function 0x2B is not handled (exception 1), and register 0x0700 = 1792 lies past the
        // last register (exception 2).
        assertArrayEquals(Bytes(0xAB, 1), Tcp(0x2B, 0, 0, 0, 1));
        assertArrayEquals(Bytes(0x83, 2), Tcp(3, 0x07, 0x00, 0, 1));
    }

    @Test
    public void FileRecordWriteIsSavedToThePlcFile() throws Exception
    {
        // Byte count 9: one sub-request to file 1 (PlcEprom), record 0x0258 = 600, which is bytes
        // 1200 and 1201, one record of data.
        int[] Write = {0x15, 9, 6, 0, 1, 0x02, 0x58, 0, 1, 0xAB, 0xCD};
        assertArrayEquals(Bytes(Write), Tcp(Write));
        assertArrayEquals(Bytes(0xAB, 0xCD), Arrays.copyOfRange(AlbeVik.PlcEprom, 1200, 1202));
        assertTrue(AlbeVik.WriteEpromDelay > 0);
        // The read reply holds the data length 4, then for the sub-request its length 3 (reference
        // byte plus two data bytes) and reference type 6.
        assertArrayEquals(Bytes(0x14, 4, 3, 6, 0xAB, 0xCD), Tcp(0x14, 7, 6, 0, 1, 0x02, 0x58, 0, 1));
        File PlcFile = new File(Plc.DIR, "AlbeVik.plc");
        assertTrue(Plc.WaitFor(() -> {
            try
            {
                byte[] Saved = Files.readAllBytes(PlcFile.toPath());
                return Saved.length == 131080 && Saved[1200] == (byte) 0xAB && Saved[1201] == (byte) 0xCD;
            }
            catch (Exception ex)
            {
                return false;
            }
        }, 3000));
    }

    @Test
    public void RtuReadAndBadCrc() throws Exception
    {
        Plc.Put(AlbeVik.PlcIO, 200, 0xCA, 0xFE);
        // With true, Send adds the CRC, as the six bytes counted for a four-byte frame further
        // down show; RTU is called here directly once the frame is marked complete.
        Plc.Send(true, 200, 3, 0, 100, 0, 1);
        assertTrue(Plc.WaitFor(() -> AlbeVik.SerDataAvailable, 2000));
        Modbus.RTU();
        byte[] Reply = Plc.Receive(2000);
        assertArrayEquals(Bytes(200, 3, 2, 0xCA, 0xFE), Arrays.copyOf(Reply, 5));
        assertTrue(CRC.Test(Reply, Reply.length));

        // Two zero bytes sit where the CRC belongs, so the CRC test fails: no reply comes within
        // 300 ms and the receive count is reset.
        Plc.Send(false, 200, 3, 0, 100, 0, 1, 0, 0);
        assertTrue(Plc.WaitFor(() -> AlbeVik.SerDataAvailable, 2000));
        Modbus.RTU();
        assertEquals(0, Plc.Receive(300).length);
        assertEquals(0, AlbeVik.RcvBufferCnt);
    }

    @Test
    public void StatusRequestIsAnsweredWhenTheRunReachesTheBlock() throws Exception
    {
        Plc.Put(5000, 0, 0, 0, 0, 0xFF);
        Plc.Put(AlbeVik.PlcIO, 300, 1, 2, 3, 4);
        // Unit 200, 0x3A, block type 1, number 2, offset 0 0 2, length 1, PlcIO address 0x012C =
        // 300, count 4; the 12 in the header counts from the unit id on.
        byte[] Request = Bytes(0, 1, 0, 0, 0, 12, 200, 0x3A, 1, 2, 0, 0, 2, 0, 1, 0x01, 0x2C, 4);
        Client.getOutputStream().write(Request);
        assertTrue(Plc.WaitFor(() -> AlbeVik.StatusBlockTcpBufferFirst.size() == 1, 2000));
        // What the main loop does once the request's delay has run out.
        AlbeVik.StatusBlockTcpBuffer.add(AlbeVik.StatusBlockTcpBufferFirst.remove(0));
        AlbeVik.StatusBlockSocket.add(AlbeVik.StatusBlockSocketFirst.remove(0));
        AlbeVik.PlcEprom[1] = 2;
        // With mode byte 2, running the block at 5000 answers the request with the four bytes at
        // PlcIO 300, so the TCP length becomes 3 + 4 = 7.
        Plc.Run(5000);
        byte[] Reply = new byte[13];
        new DataInputStream(Client.getInputStream()).readFully(Reply);
        assertArrayEquals(Bytes(0, 1, 0, 0, 0, 7, 200, 0x3A, 4, 1, 2, 3, 4), Reply);
    }

    @Test
    public void ClockWriteSetsTheSystemClockAndLeavesTheSerialLineAlone() throws Exception
    {
        File Log = new File(System.getenv("CLOCK_LOG"));
        Log.delete();
        // Records 1 to 4 of file 1 are bytes 2 to 9, covering the clock bytes 2 to 8, so the write
        // also starts SetSystemClock; byte count 15 = 7 + 8 data bytes.
        int[] Write = {0x15, 15, 6, 0, 1, 0, 1, 0, 4, 0x07, 0xEB, 3, 4, 5, 6, 7, 0};
        assertArrayEquals(Bytes(Write), Tcp(Write));
        assertTrue(Plc.WaitFor(() -> Log.exists() && Log.length() > 40, 3000));
        Thread.sleep(300);
        String Logged = new String(Files.readAllBytes(Log.toPath()));
        assertTrue(Logged, Logged.matches("(?s)date -s \\w+ Mar 04 05:06:07 \\w+ 2027\nhwclock -w\n"));

        Plc.Send(true, 200, 0x2B, 0, 0);
        assertTrue(Plc.WaitFor(() -> AlbeVik.SerDataAvailable, 2000));
        assertEquals(6, AlbeVik.RcvBufferCnt);
        Modbus.RTU();
        assertArrayEquals(CRC.Make(Bytes(200, 0xAB, 1, 0, 0)), Plc.Receive(2000));
    }

    @Test
    public void FramesSentTogetherAreTakenOneByOne() throws Exception
    {
        // A status request and a 12-byte read of register 50, written as one 30-byte piece.
        byte[] Status = Bytes(0, 1, 0, 0, 0, 12, 200, 0x3A, 1, 2, 0, 0, 2, 0, 1, 0x01, 0x2C, 4);
        byte[] Frames = Arrays.copyOf(Status, 30);
        Plc.Put(Frames, 18, 0, 2, 0, 0, 0, 6, 200, 3, 0, 50, 0, 1);
        Client.getOutputStream().write(Frames);
        byte[] Reply = new byte[11];
        new DataInputStream(Client.getInputStream()).readFully(Reply);
        assertEquals(3, Reply[7]);
        // a request after it leaves the queued status request as it was
        Tcp(3, 0, 50, 0, 1);
        assertArrayEquals(Status, Arrays.copyOf(AlbeVik.StatusBlockTcpBufferFirst.get(0), 18));
        AlbeVik.StatusBlockTcpBufferFirst.clear();
        AlbeVik.StatusBlockSocketFirst.clear();
        AlbeVik.StatusBlockDelay.clear();
    }

    @Test
    public void AnsweredStatusRequestsAreDroppedAndTheOthersStay() throws Exception
    {
        AlbeVik.StatusBlockTcpBuffer.clear();
        AlbeVik.StatusBlockSocket.clear();
        AlbeVik.StatusBlockTcpRemove.clear();
        // block 1 2 at 5100 is answered at 5101, then at 5100; block 1 3 does not run
        Plc.Put(5100, 0, 0, 0xFF);
        // Each pair is the block number and the low offset byte; all three have block type 1.
        for (int[] Block : new int[][] {{2, 1}, {2, 0}, {3, 0}})
        {
            AlbeVik.StatusBlockTcpBuffer.add(Bytes(0, 1, 0, 0, 0, 12, 200, 0x3A, 1, Block[0], 0, 0, Block[1], 0, 1, 0x01, 0x2C, 4));
            AlbeVik.StatusBlockSocket.add(new Socket());
        }
        Socket Waiting = AlbeVik.StatusBlockSocket.get(2);
        AlbeVik.PlcEprom[1] = 2;
        Plc.Run(5100);
        // The assertion shows that only the socket of the block 3 request, which the run never
        // reaches, stays in the list.
        Network.ClearEthArray();
        assertEquals(Arrays.asList(Waiting), AlbeVik.StatusBlockSocket);
    }
}
