package AlbeVik;
import java.io.IOException;

public class Network {

    static int RunEpromAdr;
    static int SigVariable1;
    static int SigVariable2;

    static int BlockNo;

    static int NewAddress;
    static int PrmCnt;
    static int PrmByteCnt;

    static void FunctionBlock() throws IOException, InterruptedException {
        // The block number is read unsigned (0..255). Each block has a 5-byte entry in the setup
        // table starting at 1300.
        BlockNo = Helper.UByteToShort(AlbeVik_2.PlcEprom[RunEpromAdr + 1]);

        // Block not configured (0xFF) or call nesting too deep
        if (AlbeVik_2.PlcSetupEprom[1300 + BlockNo * (4 + 1)] == -1 | AlbeVik_2.LastEprIndex + 1 > 64) {
            // Type 1 with number 4 is what InterruptBlock sets, so errors raised inside the
            // interrupt program are reported with that fixed origin.
            if (AlbeVik_2.LastBlockType == 1 & AlbeVik_2.LastBlockNumber == 4) {
                if (AlbeVik_2.LastEprIndex + 1 > 64)
                    Helper.Diagnostic(4, 4, 3, BlockNo);
                else Helper.Diagnostic(1, 4, 3, BlockNo);
                return;
            } else {
                // At depth 0 there is no calling block, so the origin is taken from byte 1 of the
                // program memory.
                if (AlbeVik_2.LastEprIndex == 0) Helper.Diagnostic(1, AlbeVik_2.PlcEprom[1], 3, BlockNo);
                else if (AlbeVik_2.LastEprIndex + 1 > 64)
                    Helper.Diagnostic((AlbeVik_2.LastBlockType) + 3, AlbeVik_2.LastBlockNumber, 3, BlockNo);
                else Helper.Diagnostic(AlbeVik_2.LastBlockType, AlbeVik_2.LastBlockNumber, 3, BlockNo);
                return;
            }
        }


        PrmByteCnt = AlbeVik_2.PlcEprom[RunEpromAdr + 2];
        // The block's start address is 24 bits, stored big-endian in the first three bytes of its
        // 5-byte entry. For example, bytes 0x01 0x02 0x03 give 0x010203 = 66051.
        NewAddress = (Helper.UByteToShort(AlbeVik_2.PlcSetupEprom[1300 + (4 + 1) * BlockNo]) << 16) | (Helper.UByteToShort(AlbeVik_2.PlcSetupEprom[1301 + (4 + 1) * BlockNo]) << 8) | Helper.UByteToShort(AlbeVik_2.PlcSetupEprom[1302 + (4 + 1) * BlockNo]);
        // The first byte at the block address is its parameter count. It is read as a signed byte,
        // so 0xFF arrives as -1 and marks a block with no body.
        PrmCnt = AlbeVik_2.PlcEprom[NewAddress];
        if (PrmCnt == -1) {
            // An empty block is skipped rather than called. The instruction is the opcode, two
            // header bytes and PrmByteCnt parameter bytes long, so with 10 parameter bytes
            // execution continues 13 bytes further on.
            RunEpromAdr = GetEpromAddress(RunEpromAdr + 1 + 2 + PrmByteCnt);
            return;
        } else {
            // Each parameter takes 5 bytes in the calling instruction, so 10 bytes means 2
            // parameters. Because of integer division, 11 to 14 bytes would also count as 2.
            if (PrmByteCnt / (4 + 1) != PrmCnt) {
                Helper.Diagnostic(14, AlbeVik_2.LastBlockType, AlbeVik_2.LastBlockNumber, (BlockNo));//Fehlercode verkehrte Anzahl an Parametern
                return;
            }
            // Parameter by Parameter checken
            if ((PrmCnt > 0) && GetFbBlockPrm((byte) 0) != (AlbeVik_2.PlcEprom[NewAddress + 1] & 0x03)) {
                Helper.Diagnostic(14, AlbeVik_2.LastBlockType, AlbeVik_2.LastBlockNumber, BlockNo);
                return;
            }
            if ((PrmCnt > 1) && GetFbBlockPrm((byte) 1) != ((AlbeVik_2.PlcEprom[NewAddress + 1] >> 2) & 0x03)) {
                Helper.Diagnostic(14, AlbeVik_2.LastBlockType, AlbeVik_2.LastBlockNumber, BlockNo);
                return;
            }
            if ((PrmCnt > 2) && GetFbBlockPrm((byte) 2) != ((AlbeVik_2.PlcEprom[NewAddress + 1] >> 4) & 0x03)) {
                Helper.Diagnostic(14, AlbeVik_2.LastBlockType, AlbeVik_2.LastBlockNumber, BlockNo);
                return;
            }
            if ((PrmCnt > 3) && GetFbBlockPrm((byte) 3) != ((AlbeVik_2.PlcEprom[NewAddress + 1] >> 6) & 0x03)) {
                Helper.Diagnostic(14, AlbeVik_2.LastBlockType, AlbeVik_2.LastBlockNumber, BlockNo);
                return;
            }
            if ((PrmCnt > 4) && GetFbBlockPrm((byte) 4) != (AlbeVik_2.PlcEprom[NewAddress + 2] & 0x03)) {
                Helper.Diagnostic(14, AlbeVik_2.LastBlockType, AlbeVik_2.LastBlockNumber, BlockNo);
                return;
            }
            if ((PrmCnt > 5) && GetFbBlockPrm((byte) 5) != ((AlbeVik_2.PlcEprom[NewAddress + 2] >> 2) & 0x03)) {
                Helper.Diagnostic(14, AlbeVik_2.LastBlockType, AlbeVik_2.LastBlockNumber, BlockNo);
                return;
            }
            if ((PrmCnt > 6) && GetFbBlockPrm((byte) 6) != ((AlbeVik_2.PlcEprom[NewAddress + 2] >> 4) & 0x03)) {
                Helper.Diagnostic(14, AlbeVik_2.LastBlockType, AlbeVik_2.LastBlockNumber, BlockNo);
                return;
            }
            if ((PrmCnt > 7) && GetFbBlockPrm((byte) 7) != ((AlbeVik_2.PlcEprom[NewAddress + 2] >> 6) & 0x03)) {
                Helper.Diagnostic(14, AlbeVik_2.LastBlockType, AlbeVik_2.LastBlockNumber, BlockNo);
                return;
            }
        }
        // The body starts after the count byte and the two type bytes.
        NewAddress = NewAddress + 1 + 2;
        // The return address, just past this call instruction, is pushed before jumping. The depth
        // check at the top keeps LastEprIndex below 64.
        AlbeVik_2.LastEprAddress[AlbeVik_2.LastEprIndex] = GetEpromAddress(RunEpromAdr + 1 + 2 + PrmByteCnt);
        AlbeVik_2.LastEprIndex++;
        AlbeVik_2.LastBlockType = 3;
        AlbeVik_2.LastBlockNumber = BlockNo;
        RunEpromAdr = NewAddress;

        // The block body runs recursively, so Java stack depth follows the PLC call depth.
        Main();
    }

    static void InterruptBlock() throws IOException, InterruptedException {
        AlbeVik_2.LastBlockType = 1;
        AlbeVik_2.LastBlockNumber = 4;
        // The current address is stored at the current depth before the configured check. If the
        // interrupt block is missing, the depth is never incremented, so the next push overwrites
        // this slot.
        AlbeVik_2.LastEprAddress[AlbeVik_2.LastEprIndex] = RunEpromAdr;

        NewAddress = ((Helper.UByteToShort(AlbeVik_2.PlcSetupEprom[10]) << 16) | (Helper.UByteToShort(AlbeVik_2.PlcSetupEprom[11]) << 8) | Helper.UByteToShort(AlbeVik_2.PlcSetupEprom[12]));
        // The address is computed from bytes 10..12 even when unconfigured. Only byte 10 being
        // 0xFF (-1) decides whether the interrupt program runs.
        if (AlbeVik_2.PlcSetupEprom[10] == -1) return;
        AlbeVik_2.LastEprIndex++;
        RunEpromAdr = NewAddress;
        Main();
        // After the interrupt program, outputs are written out at once, but only when the hardware
        // output object exists.
        if (Hardware.Output != null) Hardware.SetAllOutput();
    }

    static void InverseBWD() {
        // Source operand at +1 and target at +4, 3 bytes each, so the instruction is 7 bytes long.
        AddressLengthAnalysis(RunEpromAdr + 1);
        int IntValue = GetSigValueFromVar();
        // The complement is taken over all 32 bits. Narrowing to the target width is left to
        // SetSigTarget.
        IntValue = ~IntValue;
        AddressLengthAnalysis(RunEpromAdr + 4);
        SetSigTarget(IntValue);
        RunEpromAdr = GetEpromAddress(RunEpromAdr + 1 + 3 + 3);

    }

    static void AndByte() {
        GetSigValueTwo();
        // Masking drops sign extension from the read, so both operands are treated as unsigned
        // 8-bit values.
        SigVariable1 &= 0xFF;
        SigVariable2 &= 0xFF;
        int Result = SigVariable1 & SigVariable2;
        // Two-operand instructions place the target after opcode(1) + operand(3) + 2 bytes +
        // operand(3), that is at offset 9, and are 12 bytes long in total.
        AddressLengthAnalysis(RunEpromAdr + 1 + 3 + 2 + 3);
        SetSigTarget(Result);
        RunEpromAdr = GetEpromAddress(RunEpromAdr + 1 + 3 + 2 + 3 + 3);
    }

    static void AndWord() {
        GetSigValueTwo();
        SigVariable1 &= 0xFFFF;
        SigVariable2 &= 0xFFFF;
        int Result = SigVariable1 & SigVariable2;
        AddressLengthAnalysis(RunEpromAdr + 1 + 3 + 2 + 3);
        SetSigTarget(Result);
        RunEpromAdr = GetEpromAddress(RunEpromAdr + 1 + 3 + 2 + 3 + 3);
    }

    static void AndDWord() {
        GetSigValueTwo();
        // DWord forms need no mask because all 32 bits are used.
        int Result = SigVariable1 & SigVariable2;
        AddressLengthAnalysis(RunEpromAdr + 1 + 3 + 2 + 3);
        SetSigTarget(Result);
        RunEpromAdr = GetEpromAddress(RunEpromAdr + 1 + 3 + 2 + 3 + 3);
    }


    static void OrByte() {
        GetSigValueTwo();
        SigVariable1 &= 0xFF;
        SigVariable2 &= 0xFF;
        int Result = SigVariable1 | SigVariable2;
        AddressLengthAnalysis(RunEpromAdr + 1 + 3 + 2 + 3);
        SetSigTarget(Result);
        RunEpromAdr = GetEpromAddress(RunEpromAdr + 1 + 3 + 2 + 3 + 3);
    }

    static void OrWord() {
        GetSigValueTwo();
        SigVariable1 &= 0xFFFF;
        SigVariable2 &= 0xFFFF;
        int Result = SigVariable1 | SigVariable2;
        AddressLengthAnalysis(RunEpromAdr + 1 + 3 + 2 + 3);
        SetSigTarget(Result);
        RunEpromAdr = GetEpromAddress(RunEpromAdr + 1 + 3 + 2 + 3 + 3);
    }

    static void OrDWord() {
        GetSigValueTwo();
        int Result = SigVariable1 | SigVariable2;
        AddressLengthAnalysis(RunEpromAdr + 1 + 3 + 2 + 3);
        SetSigTarget(Result);
        RunEpromAdr = GetEpromAddress(RunEpromAdr + 1 + 3 + 2 + 3 + 3);
    }

    static void XOrByte() {
        GetSigValueTwo();
        SigVariable1 &= 0xFF;
        SigVariable2 &= 0xFF;
        int Result = SigVariable1 ^ SigVariable2;
        AddressLengthAnalysis(RunEpromAdr + 1 + 3 + 2 + 3);
        SetSigTarget(Result);
        RunEpromAdr = GetEpromAddress(RunEpromAdr + 1 + 3 + 2 + 3 + 3);
    }

    static void XOrWord() {
        GetSigValueTwo();
        SigVariable1 &= 0xFFFF;
        SigVariable2 &= 0xFFFF;
        int Result = SigVariable1 ^ SigVariable2;
        AddressLengthAnalysis(RunEpromAdr + 1 + 3 + 2 + 3);
        SetSigTarget(Result);
        RunEpromAdr = GetEpromAddress(RunEpromAdr + 1 + 3 + 2 + 3 + 3);
    }

    static void XOrDWord() {
        GetSigValueTwo();
        int Result = SigVariable1 ^ SigVariable2;
        AddressLengthAnalysis(RunEpromAdr + 1 + 3 + 2 + 3);
        SetSigTarget(Result);
        RunEpromAdr = GetEpromAddress(RunEpromAdr + 1 + 3 + 2 + 3 + 3);
    }

    static void ShRByte() {
        GetSigValueTwo();
        // Shift counts outside 0..7, including negative ones, are clamped to 7. Java would
        // otherwise take the count modulo 32.
        if (SigVariable2 > 7 | SigVariable2 < 0) SigVariable2 = 7;
        SigVariable1 &= 0xFF;
        // The unsigned shift on the masked value keeps zeros coming in from the left. For example,
        // 0x80 >>> 3 = 0x10.
        int Result = SigVariable1 >>> SigVariable2;
        AddressLengthAnalysis(RunEpromAdr + 1 + 3 + 2 + 3);
        SetSigTarget(Result);
        RunEpromAdr = GetEpromAddress(RunEpromAdr + 1 + 3 + 2 + 3 + 3);
    }

    static void ShRWord() {
        GetSigValueTwo();
        if (SigVariable2 > 15 | SigVariable2 < 0) SigVariable2 = 15;
        SigVariable1 &= 0xFFFF;
        int Result = SigVariable1 >>> SigVariable2;
        AddressLengthAnalysis(RunEpromAdr + 1 + 3 + 2 + 3);
        SetSigTarget(Result);
        RunEpromAdr = GetEpromAddress(RunEpromAdr + 1 + 3 + 2 + 3 + 3);
    }

    static void ShRDWord() {
        GetSigValueTwo();
        // A count of 40 becomes 31, not 40 % 32 = 8 as a plain Java shift would use.
        if (SigVariable2 > 31 | SigVariable2 < 0) SigVariable2 = 31;
        int Result = SigVariable1 >>> SigVariable2;
        AddressLengthAnalysis(RunEpromAdr + 1 + 3 + 2 + 3);
        SetSigTarget(Result);
        RunEpromAdr = GetEpromAddress(RunEpromAdr + 1 + 3 + 2 + 3 + 3);
    }

    static void ShLByte() {
        GetSigValueTwo();
        if (SigVariable2 > 7 | SigVariable2 < 0) SigVariable2 = 7;
        SigVariable1 &= 0xFF;
        // The result may carry bits above bit 7, for example 0xFF << 7 = 0x7F80. Whatever the
        // target width keeps is up to SetSigTarget.
        int Result = SigVariable1 << SigVariable2;
        AddressLengthAnalysis(RunEpromAdr + 1 + 3 + 2 + 3);
        SetSigTarget(Result);
        RunEpromAdr = GetEpromAddress(RunEpromAdr + 1 + 3 + 2 + 3 + 3);
    }

    static void ShLWord() {
        GetSigValueTwo();
        if (SigVariable2 > 15 | SigVariable2 < 0) SigVariable2 = 15;
        SigVariable1 &= 0xFFFF;
        int Result = SigVariable1 << SigVariable2;
        AddressLengthAnalysis(RunEpromAdr + 1 + 3 + 2 + 3);
        SetSigTarget(Result);
        RunEpromAdr = GetEpromAddress(RunEpromAdr + 1 + 3 + 2 + 3 + 3);
    }

    static void ShLDWord() {
        GetSigValueTwo();
        if (SigVariable2 > 31 | SigVariable2 < 0) SigVariable2 = 31;
        int Result = SigVariable1 << SigVariable2;
        AddressLengthAnalysis(RunEpromAdr + 1 + 3 + 2 + 3);
        SetSigTarget(Result);
        RunEpromAdr = GetEpromAddress(RunEpromAdr + 1 + 3 + 2 + 3 + 3);
    }


    static void RORByte() {
        GetSigValueTwo();
        if (SigVariable2 > 7 | SigVariable2 < 0) SigVariable2 = 7;
        SigVariable1 &= 0xFF;
        int bit;
        int ifor;
        // This rotates by moving one bit per step, the low bit wrapping to bit 7. For example,
        // 0x01 rotated once gives 0x80, and 0x03 gives 0x81.
        for (ifor = 0; ifor < SigVariable2; ifor++) {
            bit = SigVariable1 & 0x1;
            // The explicit masks in the else branches keep the value inside its width on every
            // step.
            SigVariable1 = SigVariable1 >>> 1;
            if (bit == 1) SigVariable1 |= 0x80;
            else SigVariable1 &= 0x7F;
        }
        AddressLengthAnalysis(RunEpromAdr + 1 + 3 + 2 + 3);
        SetSigTarget(SigVariable1);
        RunEpromAdr = GetEpromAddress(RunEpromAdr + 1 + 3 + 2 + 3 + 3);
    }

    static void RORWord() {
        GetSigValueTwo();
        if (SigVariable2 > 15 | SigVariable2 < 0) SigVariable2 = 15;
        SigVariable1 &= 0xFFFF;
        int bit;
        int ifor;
        for (ifor = 0; ifor < SigVariable2; ifor++) {
            bit = SigVariable1 & 0x1;
            SigVariable1 = SigVariable1 >>> 1;
            if (bit == 1) SigVariable1 |= 0x8000;
            else SigVariable1 &= 0x7FFF;
        }
        AddressLengthAnalysis(RunEpromAdr + 1 + 3 + 2 + 3);
        SetSigTarget(SigVariable1);
        RunEpromAdr = GetEpromAddress(RunEpromAdr + 1 + 3 + 2 + 3 + 3);
    }

    static void RORDWord() {
        GetSigValueTwo();
        if (SigVariable2 > 31 | SigVariable2 < 0) SigVariable2 = 31;
        int bit;
        int ifor;
        for (ifor = 0; ifor < SigVariable2; ifor++) {
            bit = SigVariable1 & 0x1;
            SigVariable1 = SigVariable1 >>> 1;
            // For DWord, >>> clears bit 31, so a wrapped low bit must be written back with
            // 0x80000000.
            if (bit == 1) SigVariable1 |= 0x80000000;
            else SigVariable1 &= 0x7FFFFFFF;
        }
        AddressLengthAnalysis(RunEpromAdr + 1 + 3 + 2 + 3);
        SetSigTarget(SigVariable1);
        RunEpromAdr = GetEpromAddress(RunEpromAdr + 1 + 3 + 2 + 3 + 3);
    }


    static void ROLByte() {
        GetSigValueTwo();
        if (SigVariable2 > 7 | SigVariable2 < 0) SigVariable2 = 7;
        SigVariable1 &= 0xFF;
        int ifor;
        int bit;
        for (ifor = 0; ifor < SigVariable2; ifor++) {
            bit = SigVariable1 & 0x80;
            SigVariable1 = SigVariable1 << 1;
            // The top bit is tested as 128 because it was isolated with 0x80. For example, 0x81
            // rotated left once gives 0x03.
            if (bit == 128) SigVariable1 |= 0x1;
            else SigVariable1 &= 0xFE;
        }
        AddressLengthAnalysis(RunEpromAdr + 1 + 3 + 2 + 3);
        SetSigTarget(SigVariable1);
        RunEpromAdr = GetEpromAddress(RunEpromAdr + 1 + 3 + 2 + 3 + 3);
    }

    static void ROLWord() {
        GetSigValueTwo();
        if (SigVariable2 > 15 | SigVariable2 < 0) SigVariable2 = 15;
        SigVariable1 &= 0xFFFF;
        int ifor;
        int bit;
        for (ifor = 0; ifor < SigVariable2; ifor++) {
            bit = SigVariable1 & 0x8000;
            SigVariable1 = SigVariable1 << 1;
            if (bit == 32768) SigVariable1 |= 0x1;
            else SigVariable1 &= 0xFFFE;
        }
        AddressLengthAnalysis(RunEpromAdr + 1 + 3 + 2 + 3);
        SetSigTarget(SigVariable1);
        RunEpromAdr = GetEpromAddress(RunEpromAdr + 1 + 3 + 2 + 3 + 3);
    }

    static void ROLDWord() {
        GetSigValueTwo();
        if (SigVariable2 > 31 | SigVariable2 < 0) SigVariable2 = 31;
        int ifor;
        int bit;
        for (ifor = 0; ifor < SigVariable2; ifor++) {
            // Isolating bit 31 gives a negative int, hence the comparison with Integer.MIN_VALUE.
            bit = SigVariable1 & 0x80000000;
            SigVariable1 = SigVariable1 << 1;
            if (bit == Integer.MIN_VALUE) SigVariable1 |= 0x1;
            else SigVariable1 &= 0xFFFFFFFE;
        }
        AddressLengthAnalysis(RunEpromAdr + 1 + 3 + 2 + 3);
        SetSigTarget(SigVariable1);
        RunEpromAdr = GetEpromAddress(RunEpromAdr + 1 + 3 + 2 + 3 + 3);
    }


    static void NegSByte() {
        AddressLengthAnalysis(RunEpromAdr + 1);
        int ReadValue = GetSigValueFromVar();
        // -128 is moved to -127 first, because +128 does not fit a signed byte. The result is then
        // 127.
        if (ReadValue == -128) ReadValue += 1;
        ReadValue = ReadValue * (-1);
        AddressLengthAnalysis(RunEpromAdr + 1 + 3);
        SetSigTarget(ReadValue);
        RunEpromAdr = GetEpromAddress(RunEpromAdr + 3 + 3 + 1);
    }

    static void NegSWord() {
        AddressLengthAnalysis(RunEpromAdr + 1);
        int ReadValue = GetSigValueFromVar();
        // Same saturation for 16 bits: -32768 gives +32767.
        if (ReadValue == -32768) ReadValue += 1;
        ReadValue = ReadValue * (-1);
        AddressLengthAnalysis(RunEpromAdr + 1 + 3);
        SetSigTarget(ReadValue);
        RunEpromAdr = GetEpromAddress(RunEpromAdr + 3 + 3 + 1);
    }

    static void NegSDWord() {
        AddressLengthAnalysis(RunEpromAdr + 1);
        int ReadValue = GetSigValueFromVar();
        // Without this step, Integer.MIN_VALUE * -1 overflows back to MIN_VALUE. With it the
        // result is Integer.MAX_VALUE.
        if (ReadValue == Integer.MIN_VALUE) ReadValue += 1;
        ReadValue = ReadValue * (-1);
        AddressLengthAnalysis(RunEpromAdr + 1 + 3);
        SetSigTarget(ReadValue);
        RunEpromAdr = GetEpromAddress(RunEpromAdr + 3 + 3 + 1);
    }


    static void NegFloat() {
        AddressLengthAnalysis(RunEpromAdr + 1);
        float ReadValue = GetFloat();
        // Negating 0.0 gives -0.0, and a NaN input stays NaN.
        ReadValue = ReadValue * (-1);
        AddressLengthAnalysis(RunEpromAdr + 1 + 3);
        SetFloat(ReadValue);
        RunEpromAdr = GetEpromAddress(RunEpromAdr + 3 + 3 + 1);
    }

    static void AbsSByte() {
        AddressLengthAnalysis(RunEpromAdr + 1);
        int ReadValue = GetSigValueFromVar();
        if (ReadValue == -128) ReadValue += 1;
        // After the -128 adjustment the magnitude is at most 127, so the byte cast keeps it
        // positive.
        byte Result = (byte) Math.abs(ReadValue);
        AddressLengthAnalysis(RunEpromAdr + 1 + 3);
        SetSigTarget(Result);
        RunEpromAdr = GetEpromAddress(RunEpromAdr + 3 + 3 + 1);
    }

    static void AbsSWord() {
        AddressLengthAnalysis(RunEpromAdr + 1);
        int ReadValue = GetSigValueFromVar();
        if (ReadValue == -32768) ReadValue += 1;
        short Result = (short) Math.abs(ReadValue);
        AddressLengthAnalysis(RunEpromAdr + 1 + 3);
        SetSigTarget(Result);
        RunEpromAdr = GetEpromAddress(RunEpromAdr + 3 + 3 + 1);
    }

    static void AbsSDWord() {
        AddressLengthAnalysis(RunEpromAdr + 1);
        int ReadValue = GetSigValueFromVar();
        // Math.abs(Integer.MIN_VALUE) stays negative, which is why MIN_VALUE is moved up by one
        // first.
        if (ReadValue == Integer.MIN_VALUE) ReadValue += 1;
        ReadValue = Math.abs(ReadValue);
        AddressLengthAnalysis(RunEpromAdr + 1 + 3);
        SetSigTarget(ReadValue);
        RunEpromAdr = GetEpromAddress(RunEpromAdr + 3 + 3 + 1);
    }

    static void AbsFloat() {
        AddressLengthAnalysis(RunEpromAdr + 1);
        float ReadValue = GetFloat();
        ReadValue = Math.abs(ReadValue);
        AddressLengthAnalysis(RunEpromAdr + 1 + 3);
        SetFloat(ReadValue);
        RunEpromAdr = GetEpromAddress(RunEpromAdr + 3 + 3 + 1);
    }

    static void SQRT() {
        AddressLengthAnalysis(RunEpromAdr + 1);
        float ReadValue = GetFloat();
        // The result is computed in double and narrowed to float. A negative input gives NaN.
        ReadValue = (float) Math.sqrt(ReadValue);
        AddressLengthAnalysis(RunEpromAdr + 1 + 3);
        SetFloat(ReadValue);
        RunEpromAdr = GetEpromAddress(RunEpromAdr + 3 + 3 + 1);
    }


    static void SIN() {
        AddressLengthAnalysis(RunEpromAdr + 1);
        float ReadValue = GetFloat();
        // The argument is in radians.
        ReadValue = (float) Math.sin(ReadValue);
        AddressLengthAnalysis(RunEpromAdr + 1 + 3);
        SetFloat(ReadValue);
        RunEpromAdr = GetEpromAddress(RunEpromAdr + 3 + 3 + 1);
    }

    static void ASIN() {
        AddressLengthAnalysis(RunEpromAdr + 1);
        float ReadValue = GetFloat();
        // Inputs outside -1..1 give NaN, and the result is in radians.
        ReadValue = (float) Math.asin(ReadValue);
        AddressLengthAnalysis(RunEpromAdr + 1 + 3);
        SetFloat(ReadValue);
        RunEpromAdr = GetEpromAddress(RunEpromAdr + 3 + 3 + 1);
    }


}
