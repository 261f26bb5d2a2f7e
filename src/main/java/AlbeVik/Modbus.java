package AlbeVik;

/**
 * Modbus slave of the PLC, for the TCP servers (ThreadServer) and, with setup byte 3869 set to 1,
 * for the serial port. Coils and discrete inputs are the bits of PlcIO (bit n is bit n % 8 of byte
 * n / 8), holding and input registers its words (register n is bytes 2n, high, and 2n + 1). File 1
 * of the file record functions is PlcEprom and file 2 PlcSetupEprom, record n being bytes 2n and
 * 2n + 1. Function 0x3A asks for the status of a program block: Network.Main answers it with
 * Func_58 when the run reaches the requested range.
 */
public class Modbus
{
    /**
     * Answers a Modbus TCP frame: transaction and protocol id as received, the length of the reply
     * from the unit id on, the unit id and the reply PDU.
     */
    static byte[] TCP(byte[] Buffer)
    {
        // The MBAP header is 7 bytes: transaction id, protocol id, length and unit id. Its length
        // counts the unit id as well as the PDU, hence the - 1.
        byte[] Pdu = Pdu(Buffer, 7, TcpDataLength(Buffer) - 1);
        byte[] Reply = new byte[7 + Pdu.length];
        System.arraycopy(Buffer, 0, Reply, 0, 7);
        // Unit id plus reply PDU. Reading 10 registers gives a 22-byte PDU and a length of 23.
        Reply[4] = (byte) ((Pdu.length + 1) >>> 8);
        Reply[5] = (byte) (Pdu.length + 1);
        System.arraycopy(Pdu, 0, Reply, 7, Pdu.length);
        return Reply;
    }

    static int TcpDataLength(byte[] Buffer)
    {
        return Word(Buffer, 4);
    }

    /**
     * Handles the serial frame in RcvBuffer: [address][function][data][CRC-16]. A frame with a bad
     * CRC or another address is dropped. A status request (0x3A) stays in RcvBuffer for
     * Network.Main to answer; any other request is answered here.
     */
    static void RTU()
    {
        // A frame needs at least four bytes: address, function and the two CRC bytes.
        if (AlbeVik.RcvBufferCnt > 3 && CRC.Test(AlbeVik.RcvBuffer, AlbeVik.RcvBufferCnt) && AlbeVik.RcvBuffer[0] == AlbeVik.ModbusAddress)
        {
            // RcvBufferCnt is kept so the frame stays for Network.Main. Only the block type and
            // number are taken here.
            if (AlbeVik.RcvBuffer[1] == 0x3A)
            {
                AlbeVik.StatusBlockType = AlbeVik.RcvBuffer[2];
                AlbeVik.StatusBlockNumber = AlbeVik.RcvBuffer[3];
            }
            else
            {
                // The PDU starts after the address and ends before the two CRC bytes.
                byte[] Pdu = Pdu(AlbeVik.RcvBuffer, 1, AlbeVik.RcvBufferCnt - 3);
                // One byte is for the address, and the last two are left for CRC.Make to fill.
                byte[] Reply = new byte[Pdu.length + 3];
                Reply[0] = AlbeVik.ModbusAddress;
                System.arraycopy(Pdu, 0, Reply, 1, Pdu.length);
                Hardware.SerialWrite(CRC.Make(Reply));
                AlbeVik.RcvBufferCnt = 0;
            }
        }
        else
        {
            // Frames with a bad CRC or another address get no reply.
            AlbeVik.RcvBufferCnt = 0;
        }
        // These flags are cleared on every path, the status request included.
        AlbeVik.SerDataAvailable = false;
        AlbeVik.SerDataStart = false;
    }

    /**
     * Reply to a status request of Length bytes whose unit id stands at Start: [unit][0x3A][block
     * type][block number][offset, 3 bytes][length, 2 bytes][PlcIO address, 2 bytes][count N]. The
     * reply is Buffer[0 .. Start), with the TCP length field set, then [unit][0x3A][N] and N bytes
     * of PlcIO as they are now; with Start 0 (RTU) two bytes are left at its end for the CRC.
     */
    static byte[] Func_58(byte[] Buffer, int Start, int Length)
    {
        int Adr = 0;
        int Count = 0;
        // The request is 12 bytes from the unit id on. A shorter one, or a range past the end of
        // PlcIO, is answered with N = 0 instead of an exception.
        if (Length >= 12)
        {
            Adr = Word(Buffer, Start + 9);
            Count = Helper.UByteToShort(Buffer[Start + 11]);
            if (Adr + Count > AlbeVik.PlcIO.length)
            {
                Count = 0;
            }
        }
        // TCP with Start 7 and Count 4 gives 14 bytes and a length field of 7. RTU with Count 4
        // gives 9 bytes.
        byte[] Reply = new byte[Start + 3 + Count + (Start == 0 ? 2 : 0)];
        System.arraycopy(Buffer, 0, Reply, 0, Start);
        if (Start > 0)
        {
            // With Start 7 these are bytes 4 and 5, the MBAP length field. It counts the unit,
            // function, count and data bytes.
            Reply[Start - 2] = (byte) ((3 + Count) >>> 8);
            Reply[Start - 1] = (byte) (3 + Count);
        }
        Reply[Start] = Buffer[Start];
        Reply[Start + 1] = 0x3A;
        Reply[Start + 2] = (byte) Count;
        System.arraycopy(AlbeVik.PlcIO, Adr, Reply, Start + 3, Count);
        return Reply;
    }

    /**
     * The reply PDU to the request PDU (function code and data) of Length bytes at Start.
     */
    static byte[] Pdu(byte[] Buffer, int Start, int Length)
    {
        // Address and quantity are read at the same offsets for every function. For 0x05 and 0x06
        // the second word is the value to write.
        byte Function = Buffer[Start];
        int Adr = Word(Buffer, Start + 1);
        int Quantity = Word(Buffer, Start + 3);
        int ByteCount = Helper.UByteToShort(Buffer[Start + 5]);
        int Bits = AlbeVik.PlcIO.length * 8;
        // An odd last byte of PlcIO belongs to no register.
        int Registers = AlbeVik.PlcIO.length / 2;
        byte[] Reply;
        switch (Function)
        {
            case 0x01:                                          //Read Coils
            case 0x02:                                          //Read Discrete Inputs
                // Quantity is checked before the address. An oversized request gets code 3
                // (illegal data value) even if it also runs past the end; code 2 means illegal
                // data address.
                if (Quantity < 1 || Quantity > 2000)
                {
                    return Exception(Function, 3);
                }
                if (Adr + Quantity > Bits)
                {
                    return Exception(Function, 2);
                }
                // Bits are packed from bit 0 of the first reply byte whatever Adr is, rounded up
                // to whole bytes. For example, 10 coils give 2 bytes with the top 6 bits zero.
                Reply = new byte[2 + (Quantity + 7) / 8];
                Reply[0] = Function;
                Reply[1] = (byte) ((Quantity + 7) / 8);
                for (int ifor = 0; ifor < Quantity; ifor++)
                {
                    // % binds tighter than << and << tighter than &, so the mask is bit (Adr +
                    // ifor) % 8.
                    if ((AlbeVik.PlcIO[(Adr + ifor) / 8] & 1 << (Adr + ifor) % 8) != 0)
                    {
                        Reply[2 + ifor / 8] |= 1 << ifor % 8;
                    }
                }
                return Reply;
            case 0x03:                                          //Read Holding Registers
            case 0x04:                                          //Read Input Registers
                if (Quantity < 1 || Quantity > 125)
                {
                    return Exception(Function, 3);
                }
                if (Adr + Quantity > Registers)
                {
                    return Exception(Function, 2);
                }
                Reply = new byte[2 + Quantity * 2];
                Reply[0] = Function;
                Reply[1] = (byte) (Quantity * 2);
                System.arraycopy(AlbeVik.PlcIO, Adr * 2, Reply, 2, Quantity * 2);
                return Reply;
            case 0x05:                                          //Write Single Coil
                // 0xFF00 switches the coil on and 0x0000 off. Any other value is refused.
                if (Quantity != 0xFF00 && Quantity != 0)
                {
                    return Exception(Function, 3);
                }
                if (Adr >= Bits)
                {
                    return Exception(Function, 2);
                }
                SetCoil(Adr, Quantity != 0);
                // The reply repeats the function, address and value.
                return Echo(Buffer, Start, 5);
            case 0x06:                                          //Write Single Register
                if (Adr >= Registers)
                {
                    return Exception(Function, 2);
                }
                AlbeVik.PlcIO[Adr * 2] = Buffer[Start + 3];
                AlbeVik.PlcIO[Adr * 2 + 1] = Buffer[Start + 4];
                return Echo(Buffer, Start, 5);
            case 0x0F:                                          //Write Multiple Coils
                // 0x7B0 (1968) coils fill 246 data bytes. ByteCount must match the quantity, and
                // the request must really hold that many bytes.
                if (Quantity < 1 || Quantity > 0x7B0 || ByteCount != (Quantity + 7) / 8 || Length < 6 + ByteCount)
                {
                    return Exception(Function, 3);
                }
                if (Adr + Quantity > Bits)
                {
                    return Exception(Function, 2);
                }
                for (int ifor = 0; ifor < Quantity; ifor++)
                {
                    SetCoil(Adr + ifor, (Buffer[Start + 6 + ifor / 8] & 1 << ifor % 8) != 0);
                }
                // The reply holds the function, start address and quantity.
                return Echo(Buffer, Start, 5);
            case 0x10:                                          //Write Multiple Registers
                // 123 registers are 246 bytes of data.
                if (Quantity < 1 || Quantity > 123 || ByteCount != Quantity * 2 || Length < 6 + ByteCount)
                {
                    return Exception(Function, 3);
                }
                if (Adr + Quantity > Registers)
                {
                    return Exception(Function, 2);
                }
                System.arraycopy(Buffer, Start + 6, AlbeVik.PlcIO, Adr * 2, ByteCount);
                return Echo(Buffer, Start, 5);
            case 0x14:                                          //Read File Record
            case 0x15:                                          //Write File Record
                return FileRecord(Buffer, Start);
            default:
                return Exception(Function, 1);
        }
    }

    /**
     * Read (0x14) or write (0x15) of file records. Each sub-request is [reference type 6][file, 2
     * bytes][record, 2 bytes][record count, 2 bytes], followed in a write by the records' data. All
     * sub-requests are checked before any is carried out.
     */
    static byte[] FileRecord(byte[] Buffer, int Start)
    {
        byte Function = Buffer[Start];
        boolean Write = Function == 0x15;
        int ByteCount = Helper.UByteToShort(Buffer[Start + 1]);
        int End = Start + 2 + ByteCount;
        int ReplyLength = 0;
        // There must be at least one sub-request: 7 bytes for a read, or 7 plus one record for a
        // write.
        if (ByteCount < (Write ? 9 : 7) || ByteCount > (Write ? 0xFB : 0xF5))
        {
            return Exception(Function, 3);
        }
        int Index = Start + 2;
        // This first pass touches no file, so one bad sub-request leaves every file unchanged.
        while (Index < End)
        {
            byte[] File = File(Word(Buffer, Index + 1));
            int Record = Word(Buffer, Index + 3);
            int Count = Word(Buffer, Index + 5);
            // Record n is bytes 2n and 2n + 1, so a 4096-byte file accepts records 0 to 2047.
            if (Buffer[Index] != 6 || File == null || (Record + Count) * 2 > File.length)
            {
                return Exception(Function, 2);
            }
            Index += 7 + (Write ? Count * 2 : 0);
            ReplyLength += 2 + Count * 2;
        }
        // Index past End means the last sub-request overran the byte count. A read reply carries 2
        // bytes per sub-request plus its data and must fit in 251.
        if (Index != End || (!Write && ReplyLength > 251))
        {
            return Exception(Function, 3);
        }
        if (Write)
        {
            boolean Clock = false;
            // Count is read from the buffer again. The first pass has already checked every range.
            for (Index = Start + 2; Index < End; Index += 7 + Word(Buffer, Index + 5) * 2)
            {
                int FileNo = Word(Buffer, Index + 1);
                int Adr = Word(Buffer, Index + 3) * 2;
                int Count = Word(Buffer, Index + 5) * 2;
                System.arraycopy(Buffer, Index + 7, File(FileNo), Adr, Count);
                // Bytes 2..8 of PlcEprom hold the date and time: year (2 bytes), month, day, hour,
                // minute, second.
                Clock |= FileNo == 1 && Adr < 9 && Adr + Count > 2;
            }
            AlbeVik.WriteEpromDelay = 1000;
            if (Clock)
            {
                // The clock is set on its own thread, so the reply is returned without waiting for
                // it.
                new Thread(new SetSystemClock()).start();
            }
            // The reply echoes the function, the byte count and every sub-request with its data.
            return Echo(Buffer, Start, ByteCount + 2);
        }
        byte[] Reply = new byte[2 + ReplyLength];
        Reply[0] = Function;
        Reply[1] = (byte) ReplyLength;
        int ReplyIndex = 2;
        for (Index = Start + 2; Index < End; Index += 7)
        {
            int Count = Word(Buffer, Index + 5) * 2;
            // The length counts the reference type byte: 3 records give 6 data bytes and a length
            // of 7.
            Reply[ReplyIndex] = (byte) (Count + 1);
            Reply[ReplyIndex + 1] = 6;
            System.arraycopy(File(Word(Buffer, Index + 1)), Word(Buffer, Index + 3) * 2, Reply, ReplyIndex + 2, Count);
            ReplyIndex += 2 + Count;
        }
        return Reply;
    }

    /**
     * Returns null for any other number, which FileRecord answers with code 2.
     */
    static byte[] File(int FileNo)
    {
        switch (FileNo)
        {
            case 1:
                return AlbeVik.PlcEprom;
            case 2:
                return AlbeVik.PlcSetupEprom;
            default:
                return null;
        }
    }

    /**
     * The caller has already checked Adr against the size of PlcIO.
     */
    static void SetCoil(int Adr, boolean Value)
    {
        if (Value)
        {
            AlbeVik.PlcIO[Adr / 8] |= 1 << Adr % 8;
        }
        else
        {
            AlbeVik.PlcIO[Adr / 8] &= ~(1 << Adr % 8);
        }
    }

    static byte[] Echo(byte[] Buffer, int Start, int Length)
    {
        byte[] Reply = new byte[Length];
        System.arraycopy(Buffer, Start, Reply, 0, Length);
        return Reply;
    }

    /**
     * The reply is the function code with its high bit set, then the exception code.
     */
    static byte[] Exception(byte Function, int Code)
    {
        return new byte[] {(byte) (Function | 0x80), (byte) Code};
    }

    /**
     * Big-endian: the byte at Index is the high byte.
     */
    static int Word(byte[] Buffer, int Index)
    {
        return Helper.UByteToShort(Buffer[Index]) << 8 | Helper.UByteToShort(Buffer[Index + 1]);
    }
}
