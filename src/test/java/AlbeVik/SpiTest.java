/*
 * Runs Hardware.ReadWriteIO on the loopback bus after Start sets up one module and calls
 * Hardware.Init. A test may swap Hardware.Spi or change the setup first.
 */
package AlbeVik;

import static AlbeVik.Plc.*;
import static org.junit.Assert.*;

import com.pi4j.io.spi.SpiDevice;
import java.io.IOException;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;

/** SPI modules on the loopback bus, chip select on GPIO 8. */
public class SpiTest
{
    @Before
    public void Start() throws Exception
    {
        Plc.Clear();
        AlbeVik.PlcSetupEprom[3895] = 1;                        // SPI on
        AlbeVik.PlcSetupEprom[3896] = 1;                        // chip select: pin index 0, GPIO 8
        // module code 9: reads 2 bytes to PlcIO 100, writes 2 bytes from PlcIO 110
        Put(AlbeVik.PlcSetupEprom, 4096, 7, 9, 2, 2, 0, 100, 0, 110);
        Hardware.Init();
        Put(AlbeVik.PlcIO, 110, 0x11, 0x22);
        AlbeVik.PlcEprom[1] = 2;
    }

    @Test
    public void ModuleFrameIsExchanged() throws Exception
    {
        // 0 means no error. The loopback brings PlcIO 110-111 back into 100-101, and chip select
        // ends high.
        assertEquals(0, Hardware.ReadWriteIO(0));
        assertArrayEquals(new byte[] {0x11, 0x22}, Arrays.copyOfRange(AlbeVik.PlcIO, 100, 102));
        assertEquals(1, Pin(8));
    }

    @Test
    public void BadCrcIsRetriedThenReported() throws Exception
    {
        // A bus that garbles the frame's last byte, its CRC.
        Hardware.Spi = new SpiDevice()
        {
            @Override
            public byte[] write(byte[] Data, int Start, int Length) throws IOException
            {
                byte[] Read = super.write(Data, Start, Length);
                // Only the write with Start 3 is garbled, on every retry.
                Read[0] += Start == 3 ? 1 : 0;
                return Read;
            }
        };
        // After the retries, the call returns 1 and the mode is 3. Byte 20 holds 13, the six
        // records from 30 to 80 hold 11, and the input is left unwritten.
        assertEquals(1, Hardware.ReadWriteIO(0));
        assertEquals(3, AlbeVik.PlcEprom[1]);
        assertEquals(13, AlbeVik.PlcEprom[20]);
        for (int Record = 30; Record < 90; Record += 10)
        {
            assertEquals(11, AlbeVik.PlcEprom[Record]);
        }
        assertEquals(0, AlbeVik.PlcIO[100]);
    }

    @Test
    public void ChipSelectIsReleasedWithNoModules() throws Exception
    {
        // -1 as the first module byte gives an empty list: no error, and chip select is still
        // released.
        AlbeVik.PlcSetupEprom[4096] = -1;
        assertEquals(0, Hardware.ReadWriteIO(0));
        assertEquals(1, Pin(8));
    }

    @Test
    public void NoModuleBusWithSpiOff() throws Exception
    {
        AlbeVik.PlcSetupEprom[3895] = 0;
        Hardware.Init();
        assertEquals(0, Hardware.ReadWriteIO(0));
        assertEquals(0, AlbeVik.PlcIO[100]);
    }
}
