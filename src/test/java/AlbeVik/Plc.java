package AlbeVik;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * Test helper: crafted programs and setups, GPIO pin files and the pty pair that stands for the
 * serial line. Programs are laid out byte by byte; Put takes ints and int arrays.
 */
class Plc
{
    static final File DIR = new File("/home/pi/AlbeVik");
    static File Gpio;
    static FileInputStream HostIn;
    static FileOutputStream HostOut;

    /** The program image all 0xFF, the default setup, PlcIO clear, GPIO pins in a new folder. */
    static void Clear() throws Exception
    {
        // The table must exist before CRC.Make or CRC.Test is called.
        CRC.CreateTable();
        DIR.mkdirs();
        Gpio = Files.createTempDirectory("gpio").toFile();
        // A new pin folder per Clear, so pin levels from an earlier test are not seen.
        System.setProperty("gpio.dir", Gpio.getPath());
        Arrays.fill(AlbeVik.PlcEprom, (byte) -1);
        // Mode byte 0: stopped.
        AlbeVik.PlcEprom[1] = 0;
        AlbeVik.DefaultEprom();
        Arrays.fill(AlbeVik.PlcIO, (byte) 0);
    }

    static void DeleteFiles()
    {
        DIR.mkdirs();
        for (File f : DIR.listFiles())
        {
            f.delete();
        }
    }

    /**
     * Saves the images as the program's files, starts AlbeVik.main on a background thread, as the
     * jar starts it, and waits until its start is done.
     */
    static void Main() throws Exception
    {
        DeleteFiles();
        AlbeVik.WriteEprom();
        // -1 until main finishes its start and sets it to 0.
        AlbeVik.ShutDown = -1;
        Thread Main = new Thread(() -> {
            try
            {
                AlbeVik.main(new String[0]);
            }
            catch (Exception ex)
            {
                throw new IllegalStateException(ex);
            }
        });
        // A daemon thread, so the main loop does not keep the test JVM alive.
        Main.setDaemon(true);
        Main.start();
        WaitFor(() -> AlbeVik.ShutDown == 0, 10000);
        Thread.sleep(100);
    }

    /** Writes the parts (ints and int arrays) into Image from At; returns the address after them. */
    static int Put(byte[] Image, int At, Object... Parts)
    {
        for (Object Part : Parts)
        {
            // Each int gives only its low byte; an array gives one byte per element.
            for (int b : Part instanceof int[] ? (int[]) Part : new int[] {(Integer) Part})
            {
                Image[At++] = (byte) b;
            }
        }
        return At;
    }

    static int Put(int At, Object... Parts)
    {
        return Put(AlbeVik.PlcEprom, At, Parts);
    }

    /** A 24-bit address, as the next-instruction fields and block entries hold it. */
    static int[] A(int Adr)
    {
        // High byte first: A(6124) is {0, 23, 236}, since 6124 = 0x17EC.
        return new int[] {Adr >>> 16, Adr >>> 8 & 255, Adr & 255};
    }

    /** A bit operand: data block (0: PlcIO), byte address, bit. */
    static int[] Bit(int Db, int Adr, int Bit)
    {
        // Bit(0, 1024, 3) is {0, 4, 0, 3}.
        return new int[] {Db, Adr >>> 8, Adr & 255, Bit};
    }

    /** A value operand of Length bytes (1, 2 or 4) in PlcIO. */
    static int[] Var(int Length, int Adr)
    {
        // The length code sits in the top bits of the second byte, so the address must be below
        // 0x2000; Var(4, 600) is {0, 0x62, 0x58}.
        return new int[] {0, (Length == 1 ? 0x20 : Length == 2 ? 0x40 : 0x60) | Adr >>> 8, Adr & 255};
    }

    /** A flagged constant: flag byte, then 4 bytes. */
    static int[] Const(int Value)
    {
        // Flag 1, then the value high byte first: Const(300) is {1, 0, 0, 1, 44}.
        return new int[] {1, Value >>> 24, Value >>> 16 & 255, Value >>> 8 & 255, Value & 255};
    }

    static int[] Const(float Value)
    {
        return Const(Float.floatToIntBits(Value));
    }

    /** Runs the block at Adr the way the main loop runs the cyclic block. */
    static void Run(int Adr) throws Exception
    {
        // Block type 1 number 2 are also what the status requests name.
        AlbeVik.LastEprAddress[0] = Adr;
        AlbeVik.LastEprIndex = 0;
        AlbeVik.LastBlockType = 1;
        AlbeVik.LastBlockNumber = 2;
        Network.Network();
    }

    static void Pin(int WiringPiNo, int Level) throws Exception
    {
        Files.write(new File(Gpio, "" + WiringPiNo).toPath(), (Level + "\n").getBytes());
    }

    static int Pin(int WiringPiNo)
    {
        try
        {
            // -1 when the pin file is missing or unreadable.
            return new String(Files.readAllBytes(new File(Gpio, "" + WiringPiNo).toPath())).trim().equals("1") ? 1 : 0;
        }
        catch (Exception ex)
        {
            return -1;
        }
    }

    static boolean WaitFor(BooleanSupplier Condition, long Ms) throws Exception
    {
        long End = System.currentTimeMillis() + Ms;
        while (!Condition.getAsBoolean())
        {
            // On a time-out it returns false rather than throwing; callers assert the result.
            if (System.currentTimeMillis() > End)
            {
                return false;
            }
            Thread.sleep(1);
        }
        return true;
    }

    /** A pty pair from socat: the PLC's end becomes serial.device, the test talks on the other. */
    static Process Line() throws Exception
    {
        File Dir = Files.createTempDirectory("line").toFile();
        File Plc = new File(Dir, "ttyPLC");
        File Host = new File(Dir, "ttyHOST");
        // Raw mode with echo off, so the bytes pass unchanged in both directions.
        Process Socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + Plc, "pty,raw,echo=0,link=" + Host).start();
        WaitFor(() -> Plc.exists() && Host.exists(), 5000);
        // Must be set before StartUp opens the serial port.
        System.setProperty("serial.device", Plc.getPath());
        HostIn = new FileInputStream(Host);
        HostOut = new FileOutputStream(Host);
        return Socat;
    }

    /** Sends a frame from the host end, with its CRC-16 when Crc is set. */
    static void Send(boolean Crc, int... Frame) throws Exception
    {
        // Two bytes more for the CRC.
        byte[] Bytes = new byte[Frame.length + (Crc ? 2 : 0)];
        Put(Bytes, 0, Frame);
        HostOut.write(Crc ? CRC.Make(Bytes) : Bytes);
    }

    /** What arrives at the host end within Ms milliseconds after its first byte. */
    static byte[] Receive(long Ms) throws Exception
    {
        WaitFor(() -> Available() > 0, Ms);
        // After the first byte, time for the rest of the frame to arrive.
        Thread.sleep(50);
        byte[] Bytes = new byte[Available()];
        HostIn.read(Bytes);
        return Bytes;
    }

    static int Available()
    {
        try
        {
            return HostIn.available();
        }
        catch (Exception ex)
        {
            return 0;
        }
    }
}
