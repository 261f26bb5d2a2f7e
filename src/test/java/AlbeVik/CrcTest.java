/*
 * Checks the CRC-16 of a Modbus read request against its known low-byte-first value, and the CRC-8
 * against its known check value. Each is also shown failing: a changed byte, and a module frame
 * whose last byte is off by one, which makes Hardware.SpiGetData return -1 instead of copying the
 * read bytes into PlcIO.
 */
package AlbeVik;

import static org.junit.Assert.*;

import org.junit.Test;

public class CrcTest
{
    @Test
    public void Crc16OfAModbusFrame() throws Exception
    {
        // Table16 starts all zero, so the tables are built before Make is called.
        CRC.CreateTable();
        byte[] Frame = CRC.Make(new byte[] {1, 3, 0, 0, 0, 10, 0, 0});
        assertArrayEquals(new byte[] {1, 3, 0, 0, 0, 10, (byte) 0xC5, (byte) 0xCD}, Frame);
        assertTrue(CRC.Test(Frame, 8));
        Frame[3] = 1;
        assertFalse(CRC.Test(Frame, 8));
    }

    @Test
    public void Crc8OfASpiModuleFrame() throws Exception
    {
        Plc.Clear();
        assertEquals((byte) 0xF4, CRC.Make8("123456789".getBytes(), 0, 9));
        // Module entry: length 5, code 7, reads 2 bytes into PlcIO 100, writes none.
        Plc.Put(AlbeVik.PlcSetupEprom, 4096, 5, 7, 2, 0, 0, 100);
        Plc.Put(Hardware.ReadData, 0, 7, 0x12, 0x34);
        // The frame's last byte is the CRC-8 of the three bytes before it.
        Hardware.ReadData[3] = CRC.Make8(Hardware.ReadData, 0, 3);
        assertEquals(0, Hardware.SpiGetData(true, 4, 4096, 1));
        assertArrayEquals(new byte[] {0x12, 0x34}, new byte[] {AlbeVik.PlcIO[100], AlbeVik.PlcIO[101]});
        Hardware.ReadData[3]++;
        assertEquals(-1, Hardware.SpiGetData(true, 4, 4096, 1));
        assertEquals(11, AlbeVik.PlcEprom[20]);
    }
}
