/*
 * Checks what AlbeVik.Init restores from the saved files, after Start resets the shared static
 * images and deletes the files. Most tests save, then wipe or change memory, call Init and read
 * the images back; the last runs the program in a separate JVM and stops it with a signal.
 */
package AlbeVik;

import static AlbeVik.Plc.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;

/** What the next start (Init) takes from the files the program saved. */
public class PersistenceTest
{
    @Before
    public void Start() throws Exception
    {
        Plc.Clear();
        Plc.DeleteFiles();
        AlbeVik.PlcSetupEprom[3874] = 0;
    }

    /** Sets the reset mode, saves as the program does while running in Mode, and starts again. */
    static int ModeAfterRestart(int ResetMode, int Mode) throws Exception
    {
        AlbeVik.PlcSetupEprom[3889] = (byte) ResetMode;
        AlbeVik.PlcEprom[1] = (byte) Mode;
        new WriteEprom().run();
        AlbeVik.Init();
        return AlbeVik.PlcEprom[1];
    }

    @Test
    public void ResetModeDecidesTheModeAfterARestart() throws Exception
    {
        // Reset mode 0 turns a saved 2 into 1 and keeps 0; reset mode 1 turns 2 into 0, and reset
        // mode 2 turns 0 into 1.
        assertEquals(1, ModeAfterRestart(0, 2));
        assertEquals(0, ModeAfterRestart(0, 0));
        assertEquals(0, ModeAfterRestart(1, 2));
        assertEquals(1, ModeAfterRestart(2, 0));
    }

    @Test
    public void ProgramWrittenOverModbusSurvivesARestart() throws Exception
    {
        AlbeVik.WriteEprom();
        AlbeVik.Init();
        byte[] Frame = new byte[20];
        // Modbus TCP Write File Record (0x15): 13 bytes follow the length field, file 1, record
        // 0x1388 = 5000, 2 registers holding 1, 2, 3, 4. Record 5000 lands at byte 10000.
        Put(Frame, 0, 0, 1, 0, 0, 0, 13, 0, 0x15, 11, 6, 0, 1, 0x13, 0x88, 0, 2, 1, 2, 3, 4);
        Modbus.TCP(Frame);
        assertTrue(WaitFor(() -> AlbeVik.WriteEpromDelay == 0, 3000));
        // The counter reaching 0 and this pause let the save finish before the wipe below, so Init
        // can only take the bytes from the file.
        Thread.sleep(200);
        Arrays.fill(AlbeVik.PlcEprom, (byte) 0);
        AlbeVik.Init();
        assertArrayEquals(new byte[] {1, 2, 3, 4}, Arrays.copyOfRange(AlbeVik.PlcEprom, 10000, 10004));
    }

    @Test
    public void HoldingTheButtonAtStartWipesTheProgram() throws Exception
    {
        AlbeVik.PlcSetupEprom[3923] = 3;                        // run/stop button: GPIO 7
        AlbeVik.PlcEprom[10000] = 42;
        AlbeVik.WriteEprom();
        // Holding pin 7 high during Init wipes the program to 0xFF (-1), clears the button setting
        // and sets 3874 to 1.
        Pin(7, 1);
        AlbeVik.Init();
        assertEquals(-1, AlbeVik.PlcEprom[10000]);
        assertEquals(0, AlbeVik.PlcSetupEprom[3923]);
        assertEquals(1, AlbeVik.PlcSetupEprom[3874]);
    }

    @Test
    public void StopSignalLetsTheCycleEndBeforeTheSave() throws Exception
    {
        // The cyclic block counts data block 1 from 0 to N, a pass of about half a second here.
        int N = 20000000;
        Put(AlbeVik.PlcSetupEprom, 15, A(5000));
        Put(AlbeVik.PlcSetupEprom, 2580, A(20000), 0, 4);
        Put(AlbeVik.PlcSetupEprom, 3866, 0xFF, 0xFF);           // watchdog 65 s
        AlbeVik.PlcSetupEprom[3889] = 2;                        // start running
        AlbeVik.PlcSetupEprom[3925] = 26;                       // stop LED: GPIO 2
        int[] Count = {1, 0x60, 0};
        // This instruction is 17 bytes long, so the add at 5017 follows. The compare at 5029 names
        // 5017 and 5045 as its next addresses.
        Put(5000, 31, 0, 0, Count, 0, 0, Count, Count, A(5017));
        Put(5017, 34, Const(1), Count, A(5029));
        Put(5029, 13, Count, Const(N), A(5017), A(5045), 0);
        AlbeVik.WriteEprom();
        Process Program = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Dgpio.dir=" + Gpio, "-cp", "target/classes", "AlbeVik.AlbeVik").redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        assertTrue(WaitFor(() -> Pin(2) == 1, 10000) && WaitFor(() -> Pin(2) == 0, 10000));
        Thread.sleep(500);
        Program.destroy();                                          // SIGTERM
        Program.waitFor();
        byte[] Saved = Files.readAllBytes(new File(DIR, "AlbeVik.plc").toPath());
        // The count is read big-endian from file offset 20000, data block 1's address. A save
        // taken mid-pass would hold less than N.
        assertEquals(N, ByteBuffer.wrap(Saved, 20000, 4).getInt());
    }
}
