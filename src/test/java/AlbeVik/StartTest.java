/*
 * Checks that Init on an empty folder writes the default files and setup and that it reloads saved
 * changes. It also checks that ReadEprom fails once the program file is altered.
 */
package AlbeVik;

import static org.junit.Assert.*;

import java.io.File;
import java.io.RandomAccessFile;
import org.junit.Test;

public class StartTest
{
    @Test
    public void InitWritesTheDefaultsAndReadsThemBack() throws Exception
    {
        Plc.Clear();
        Plc.DeleteFiles();
        AlbeVik.Init();
        AlbeVik.CreatEprom();
        assertEquals(131080, new File(Plc.DIR, "AlbeVik.plc").length());
        assertEquals(8980, new File(Plc.DIR, "AlbeVik.hrd").length());
        assertTrue(new File(Plc.DIR, "AlbeVik.log").exists());
        assertEquals(100, AlbeVik.PlcSetupEprom[3867]);
        assertEquals((byte) 246, AlbeVik.PlcSetupEprom[3876]);

        AlbeVik.PlcSetupEprom[3868] = 5;
        AlbeVik.PlcEprom[5000] = 42;
        AlbeVik.WriteEprom();
        AlbeVik.Init();
        assertEquals(5, AlbeVik.PlcSetupEprom[3868]);
        assertEquals(42, AlbeVik.PlcEprom[5000]);
        assertTrue(AlbeVik.ReadEprom());

        try (RandomAccessFile Plc = new RandomAccessFile("/home/pi/AlbeVik/AlbeVik.plc", "rw"))
        {
            // Changing the byte at offset 17 is enough for ReadEprom to return false.
            Plc.seek(17);
            Plc.write(1);
        }
        assertFalse(AlbeVik.ReadEprom());
    }
}
