package AlbeVik;

import java.util.Arrays;

/**
 * Frame checksums. The serial frames carry the CRC-16 of Modbus RTU (reflected polynomial 0xA001,
 * initial value 0xFFFF, low byte sent first) in their last two bytes; each SPI module frame carries
 * a CRC-8 (polynomial 0x07, initial value 0) in its last byte. CreateTable must run once before use.
 */
public class CRC
{
    static int[] Table16 = new int[256];
    static byte[] Table8 = new byte[256];

    /**
     * Fills both tables. Make, Test and Make8 read them, so this must run first. Table16 shifts
     * right (reflected); Table8 shifts left.
     */
    static void CreateTable()
    {
        for (int ifor = 0; ifor < 256; ifor++)
        {
            int Crc16 = ifor;
            int Crc8 = ifor;
            for (int kfor = 0; kfor < 8; kfor++)
            {
                Crc16 = (Crc16 & 1) != 0 ? (Crc16 >>> 1) ^ 0xA001 : Crc16 >>> 1;
                Crc8 = (Crc8 & 0x80) != 0 ? (Crc8 << 1) ^ 0x07 : Crc8 << 1;
            }
            Table16[ifor] = Crc16;
            Table8[ifor] = (byte) Crc8;
        }
    }

    /**
     * Writes the CRC-16 of all but the last two bytes into the last two bytes, low byte first, and
     * returns the same array.
     */
    static byte[] Make(byte[] Buffer)
    {
        int Crc = 0xFFFF;
        for (int ifor = 0; ifor < Buffer.length - 2; ifor++)
        {
            // The signed byte is sign-extended, but & 0xFF keeps only the low eight bits of the
            // index, and Crc stays within 16 bits.
            Crc = (Crc >>> 8) ^ Table16[(Crc ^ Buffer[ifor]) & 0xFF];
        }
        Buffer[Buffer.length - 2] = (byte) Crc;
        Buffer[Buffer.length - 1] = (byte) (Crc >>> 8);
        return Buffer;
    }

    /**
     * True when the last two of the first Length bytes hold the CRC-16 of the bytes before them.
     */
    static boolean Test(byte[] Buffer, int Length)
    {
        // With fewer than three bytes, nothing stands in front of the CRC.
        if (Length < 3)
        {
            return false;
        }
        // Make writes into a copy, so the received CRC bytes are compared unchanged.
        byte[] Frame = Make(Arrays.copyOf(Buffer, Length));
        return Frame[Length - 2] == Buffer[Length - 2] && Frame[Length - 1] == Buffer[Length - 1];
    }

    static byte Make8(byte[] Buffer, int Start, int Length)
    {
        byte Crc = 0;
        for (int ifor = Start; ifor < Start + Length; ifor++)
        {
            Crc = Table8[(Crc ^ Buffer[ifor]) & 0xFF];
        }
        return Crc;
    }
}
