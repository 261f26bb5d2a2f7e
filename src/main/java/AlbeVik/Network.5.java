package AlbeVik;
import java.io.IOException;

public class Network {

    static int RunEpromAdr;
    static int RegStartByteAdr;
    static short DataBlockNo;
    static byte RegByteLength;

    static byte TempConstant;
    static int BlockNo, NewAddress;

    static void FieldRead() {
        long Index = Network.GetUnSigValue(RunEpromAdr + 1);
        Network.AddressLengthAnalysis(RunEpromAdr + 6);
        // The read is done only when the constant byte examined by the first analysis is -1;
        // otherwise the instruction is passed over.
        if (TempConstant == -1) {
            switch (Network.RegByteLength) {
                case 1:
                    // The index counts elements, not bytes, so it is scaled by the element width.
                    // For example, index 5 into 2-byte words advances the start address by 10.
                    RegStartByteAdr += Index;
                    break;
                case 2:
                    RegStartByteAdr += Index * 2;
                    break;
                default:
                    RegStartByteAdr += Index * 4;
                    break;
            }
            if (DataBlockNo != 0) {
                // Data block reads are bounded at 1024 bytes. Out-of-range reads are skipped and
                // leave the target unchanged.
                if (RegStartByteAdr < 1024) {
                    int ReadValue = 0;
                    switch (Network.RegByteLength) {
                        case 1:
                            ReadValue = Helper.GetDbSigByte(DataBlockNo, RegStartByteAdr);
                            break;
                        case 2:
                            ReadValue = Helper.GetDbSigWord(DataBlockNo, RegStartByteAdr);
                            break;
                        default:
                            ReadValue = Helper.GetDbSigDWord(DataBlockNo, RegStartByteAdr);
                            break;
                    }
                    // This second analysis overwrites RegStartByteAdr, DataBlockNo and
                    // RegByteLength with the destination operand, so it must run after the source
                    // has been read.
                    Network.AddressLengthAnalysis(RunEpromAdr + 9);
                    Network.SetSigTarget(ReadValue);
                }
            } else {
                // Without a data block number the operand lies in the PlcIO image. Only offsets
                // below 3072 are read here, which keeps the access out of the timer (3072) and
                // counter (3328) status areas.
                if (RegStartByteAdr < 3072) {
                    int ReadValue = 0;
                    switch (Network.RegByteLength) {
                        case 1:
                            ReadValue = AlbeVik.PlcIO[RegStartByteAdr];
                            break;
                        case 2:
                            ReadValue = Helper.GetPlcIOSigWord(RegStartByteAdr);
                            break;
                        default:
                            ReadValue = Helper.GetPlcIOSigDWord(RegStartByteAdr);
                            break;
                    }
                    Network.AddressLengthAnalysis(RunEpromAdr + 9);
                    Network.SetSigTarget(ReadValue);
                }
            }
        }
        // Each field-read instruction is 12 bytes long; the next instruction's address is taken
        // from the bytes that follow it.
        RunEpromAdr = GetEpromAddress(RunEpromAdr + 12);
    }

    static void FieldWrite() {
        long Index = Network.GetUnSigValue(RunEpromAdr + 1);
        // The value to write is fetched before the address analysis, because that analysis
        // replaces the shared operand fields.
        int SetValue = Network.GetSigValue(RunEpromAdr + 6);
        Network.AddressLengthAnalysis(RunEpromAdr + 11);
        switch (Network.RegByteLength) {
            case 1:
                RegStartByteAdr += Index;
                break;
            case 2:
                RegStartByteAdr += Index * 2;
                break;
            default:
                RegStartByteAdr += Index * 4;
                break;
        }
        if (DataBlockNo != 0) {
            if (RegStartByteAdr < 1024) {
                Network.SetSigTarget(SetValue);
            }
        } else {
            if (RegStartByteAdr < 3072) {
                Network.SetSigTarget(SetValue);
            }
        }
        // Field-write instructions are 14 bytes long.
        RunEpromAdr = GetEpromAddress(RunEpromAdr + 14);
    }

    static void CounterUp() {
        // Counter status byte at 3328 + number: 0x01 set value reached, 0x02 initialised, 0x04
        // up-clock seen high, 0x08 down-clock seen high.
        int CounterNo = Helper.UByteToShort(AlbeVik.PlcEprom[RunEpromAdr + 1]);
        // bit 0x04 stays set while the clock is high, so only a rising edge counts
        int Lock = Helper.UByteToShort(AlbeVik.PlcIO[3328 + CounterNo]) & 4;
        int Clock = Network.GetBitValue(RunEpromAdr + 7);
        long SetValue, ReadValue;
        // A status of 0 means the counter has never run, so its variable is cleared and the
        // counter is marked initialised before counting.
        if (AlbeVik.PlcIO[3328 + CounterNo] == 0) {
            AlbeVik.PlcIO[3328 + CounterNo] = 2;
            Network.AddressLengthAnalysis(RunEpromAdr + 11);
            Network.SetUnSigTarget(0);
            ReadValue = 0;
        } else {
            Network.AddressLengthAnalysis(RunEpromAdr + 11);
            ReadValue = Network.GetUnSigValueFromVar();
        }
        // This is the counter variable's width. It is kept because reading the set value may
        // change RegByteLength, and the saturation limits must use the counter's own width.
        byte RegByteLengthCpy = Network.RegByteLength;
        SetValue = Network.GetUnSigValue(RunEpromAdr + 2);
        if (SetValue > ReadValue) {
            AlbeVik.PlcIO[3328 + CounterNo] &= 0xFE;
        } else {
            AlbeVik.PlcIO[3328 + CounterNo] |= 0x01 + 0x02;
        }
        if (Clock == 1) {
            if (Lock == 0) {
                // The counter saturates at the maximum of its width (255, 65535 or 4294967295)
                // instead of wrapping to zero.
                switch (RegByteLengthCpy) {
                    case 1:
                        if (ReadValue < 255) {
                            ReadValue++;
                        }
                        break;
                    case 2:
                        if (ReadValue < 65535) {
                            ReadValue++;
                        }
                        break;
                    default:
                        if (ReadValue < 4294967295L) {
                            ReadValue++;
                        }
                        break;
                }
                if (ReadValue >= SetValue) {
                    AlbeVik.PlcIO[3328 + CounterNo] |= 0x01 + 0x02;
                } else {
                    // Assigning 2 clears the edge and reached bits together; 0x04 is set again
                    // right after.
                    AlbeVik.PlcIO[3328 + CounterNo] = 2;
                }
                AlbeVik.PlcIO[3328 + CounterNo] |= 0x04;
                Network.AddressLengthAnalysis(RunEpromAdr + 11);
                Network.SetUnSigTarget(ReadValue);
            }
        } else {
            // Clearing 0x04 while the clock is low arms the counter for the next rising edge.
            AlbeVik.PlcIO[3328 + CounterNo] &= 0xFB;
        }
        RunEpromAdr = GetEpromAddress(RunEpromAdr + 14);
    }

    static void CounterDown() {
        int CounterNo = Helper.UByteToShort(AlbeVik.PlcEprom[RunEpromAdr + 1]);
        int Lock = Helper.UByteToShort(AlbeVik.PlcIO[3328 + CounterNo]) & 4;
        int Clock = Network.GetBitValue(RunEpromAdr + 7);
        long SetValue, ReadValue;
        // On first run a down counter starts at its set value rather than at zero.
        if (AlbeVik.PlcIO[3328 + CounterNo] == 0) {
            AlbeVik.PlcIO[3328 + CounterNo] = 2;
            SetValue = Network.GetUnSigValue(RunEpromAdr + 2);
            Network.AddressLengthAnalysis(RunEpromAdr + 11);
            Network.SetUnSigTarget(SetValue);
            ReadValue = SetValue;
        } else {
            Network.AddressLengthAnalysis(RunEpromAdr + 11);
            ReadValue = Network.GetUnSigValueFromVar();
        }
        // A counter at zero stays at zero and reports status 3, initialised and reached; it does
        // not count below zero.
        if (ReadValue <= 0) {
            AlbeVik.PlcIO[3328 + CounterNo] = 3;
            if (Clock == 1) {
                if (Lock == 0) {
                    AlbeVik.PlcIO[3328 + CounterNo] |= 0x04;
                }
            }
            RunEpromAdr = GetEpromAddress(RunEpromAdr + 14);
        } else {
            AlbeVik.PlcIO[3328 + CounterNo] &= 0xFE;
            if (Clock == 1) {
                if (Lock == 0) {
                    ReadValue--;
                    // Reaching zero on this edge sets the reached bit immediately.
                    if (ReadValue == 0) {
                        AlbeVik.PlcIO[3328 + CounterNo] = 3;
                    } else {
                        AlbeVik.PlcIO[3328 + CounterNo] = 2;
                    }
                    AlbeVik.PlcIO[3328 + CounterNo] |= 0x04;
                    Network.AddressLengthAnalysis(RunEpromAdr + 11);
                    Network.SetUnSigTarget(ReadValue);
                }
            } else {
                // A low clock resets the status to 2, which also clears the edge lock so the next
                // high clock counts.
                AlbeVik.PlcIO[3328 + CounterNo] = 2;
            }
            RunEpromAdr = GetEpromAddress(RunEpromAdr + 14);
        }
    }

    static void CounterUpDown() {
        int CounterNo = Helper.UByteToShort(AlbeVik.PlcEprom[RunEpromAdr + 1]);
        // Up and down clocks use separate lock bits, so both can take an edge in the same scan.
        int UpLock = Helper.UByteToShort(AlbeVik.PlcIO[3328 + CounterNo]) & 4;
        int UpClock = Network.GetBitValue(RunEpromAdr + 7);
        int DownLock = Helper.UByteToShort(AlbeVik.PlcIO[3328 + CounterNo]) & 8;
        int DownClock = Network.GetBitValue(RunEpromAdr + 11);
        long SetValue, ReadValue;
        if (AlbeVik.PlcIO[3328 + CounterNo] == 0) {
            AlbeVik.PlcIO[3328 + CounterNo] = 2;
            Network.AddressLengthAnalysis(RunEpromAdr + 15);
            Network.SetUnSigTarget(0);
            ReadValue = 0;
        } else {
            Network.AddressLengthAnalysis(RunEpromAdr + 15);
            ReadValue = Network.GetUnSigValueFromVar();
        }
        byte RegByteLengthCpy = Network.RegByteLength;
        SetValue = Network.GetUnSigValue(RunEpromAdr + 2);
        if (SetValue > ReadValue) {
            AlbeVik.PlcIO[3328 + CounterNo] &= 0xFE;
        } else {
            AlbeVik.PlcIO[3328 + CounterNo] |= 0x01 + 0x02;
        }
        if (UpClock == 1) {
            if (UpLock == 0) {
                switch (RegByteLengthCpy) {
                    case 1:
                        if (ReadValue < 255) {
                            ReadValue++;
                        }
                        break;
                    case 2:
                        if (ReadValue < 65535) {
                            ReadValue++;
                        }
                        break;
                    default:
                        if (ReadValue < 4294967295L) {
                            ReadValue++;
                        }
                        break;
                }
                if (ReadValue >= SetValue) {
                    AlbeVik.PlcIO[3328 + CounterNo] |= 0x01 + 0x02;
                } else {
                    AlbeVik.PlcIO[3328 + CounterNo] |= 0x02;
                }
                AlbeVik.PlcIO[3328 + CounterNo] |= 0x04;
                Network.AddressLengthAnalysis(RunEpromAdr + 15);
                Network.SetUnSigTarget(ReadValue);
            }
        } else {
            AlbeVik.PlcIO[3328 + CounterNo] &= 0xFB;
        }
        if (DownClock == 1) {
            if (DownLock == 0) {
                // The down count stops at zero; the up count saturates at its width.
                if (ReadValue > 0) {
                    ReadValue--;
                }
                if (ReadValue >= SetValue) {
                    AlbeVik.PlcIO[3328 + CounterNo] |= 0x01 + 0x02;
                } else {
                    AlbeVik.PlcIO[3328 + CounterNo] |= 0x02;
                }
                AlbeVik.PlcIO[3328 + CounterNo] |= 0x08;
                Network.AddressLengthAnalysis(RunEpromAdr + 15);
                Network.SetUnSigTarget(ReadValue);
            }
        } else {
            AlbeVik.PlcIO[3328 + CounterNo] &= 0xF7;
        }
        // Up/down counter instructions are 18 bytes, with the variable operand at offset 15.
        RunEpromAdr = GetEpromAddress(RunEpromAdr + 18);
    }

    static void TimerOn() {
        int TimerNo = Helper.UByteToShort(AlbeVik.PlcEprom[RunEpromAdr + 1]);
        long SetValue;
        // TimerActive 0 means idle. The set value is latched once on start, and later scans reuse
        // the stored value even if the operand changes.
        if (AlbeVik.TimerActive[TimerNo] == 0) {
            SetValue = Network.GetUnSigValue(RunEpromAdr + 2);
            AlbeVik.TimerSetValue[TimerNo] = SetValue;
            AlbeVik.TimerActive[TimerNo] = 1;
        } else {
            SetValue = AlbeVik.TimerSetValue[TimerNo];
        }
        if (SetValue == 0) {
            // A zero set value makes the on-delay output true at once; other values start with the
            // output false.
            AlbeVik.PlcIO[3072 + TimerNo] = 1;
        } else {
            AlbeVik.PlcIO[3072 + TimerNo] = 0;
        }
        Network.AddressLengthAnalysis(RunEpromAdr + 7);
        Network.SetUnSigTarget(SetValue);
        RunEpromAdr = GetEpromAddress(RunEpromAdr + 10);
    }

    static void TimerOff() {
        int TimerNo = Helper.UByteToShort(AlbeVik.PlcEprom[RunEpromAdr + 1]);
        AlbeVik.PlcIO[3072 + TimerNo] = 1;
        // State 3 marks this timer as an off-delay timer. The output is forced true and its
        // variable is cleared.
        AlbeVik.TimerActive[TimerNo] = 3;
        Network.AddressLengthAnalysis(RunEpromAdr + 7);
        Network.SetUnSigTarget(0);
        RunEpromAdr = GetEpromAddress(RunEpromAdr + 10);
    }

    static void TimerTP() {
        short TimerNo = Helper.UByteToShort(AlbeVik.PlcEprom[RunEpromAdr + 1]);
        long SetValue;
        if (AlbeVik.TimerActive[TimerNo] == 0) {
            SetValue = Network.GetUnSigValue(RunEpromAdr + 2);
            AlbeVik.TimerSetValue[TimerNo] = SetValue;
            // State 4 marks this timer as a pulse timer. Its output starts true unless the set
            // value is zero.
            AlbeVik.TimerActive[TimerNo] = 4;
        } else {
            SetValue = AlbeVik.TimerSetValue[TimerNo];
        }
        if (SetValue == 0) {
            AlbeVik.PlcIO[3072 + TimerNo] = 0;
        } else {
            AlbeVik.PlcIO[3072 + TimerNo] = 1;
        }
        Network.AddressLengthAnalysis(RunEpromAdr + 7);
        Network.SetUnSigTarget(SetValue);
        RunEpromAdr = GetEpromAddress(RunEpromAdr + 10);
    }

    static void ProgramBlock() throws IOException, InterruptedException {
        BlockNo = Helper.UByteToShort(AlbeVik.PlcEprom[RunEpromAdr + 1]);
        // The return address is pushed before the target is checked, so LastEprIndex also grows
        // when the call is rejected.
        AlbeVik.LastEprAddress[AlbeVik.LastEprIndex] = GetEpromAddress(RunEpromAdr + 2);
        AlbeVik.LastEprIndex++;
        // Each block has a 5-byte setup entry starting at byte 20 holding a 24-bit big-endian
        // address. For example, block 2 uses bytes 30, 31 and 32.
        NewAddress = Helper.UByteToShort(AlbeVik.PlcSetupEprom[20 + BlockNo * 5]) << 16
                | Helper.UByteToShort(AlbeVik.PlcSetupEprom[21 + BlockNo * 5]) << 8
                | Helper.UByteToShort(AlbeVik.PlcSetupEprom[22 + BlockNo * 5]);
        // missing block or call nesting too deep
        if ((AlbeVik.PlcSetupEprom[20 + BlockNo * 5] == -1) | (AlbeVik.LastEprIndex > 64)) {
            // A caller recorded as type 1, number 4 is reported with fixed values; in that report,
            // 4 as the first value marks overflow and 1 marks a missing block.
            if ((AlbeVik.LastBlockType == 1) & (AlbeVik.LastBlockNumber == 4)) {
                if (AlbeVik.LastEprIndex > 64) {
                    Helper.Diagnostic(4, 4, 2, BlockNo);
                } else {
                    Helper.Diagnostic(1, 4, 2, BlockNo);
                }
            } else {
                if (AlbeVik.LastEprIndex == 1)
                    Helper.Diagnostic(1, AlbeVik.PlcEprom[1], 2, BlockNo);
                else {
                    if (AlbeVik.LastEprIndex > 64)
                        Helper.Diagnostic(AlbeVik.LastBlockType + 3, AlbeVik.LastBlockNumber, 2, BlockNo);
                    else
                        Helper.Diagnostic(AlbeVik.LastBlockType, AlbeVik.LastBlockNumber, 2, BlockNo);
                }
            }
        } else {
            AlbeVik.LastBlockType = 2;
            AlbeVik.LastBlockNumber = BlockNo;
            RunEpromAdr = NewAddress;
            // The called block runs recursively in Main, so nesting depth is also Java stack
            // depth.
            Main();
        }
    }

    /**
     * Loads parameter PrmNo of the current block call into the FbTemp frame LastEprIndex. Returns
     * its width code (0 bit, 1 byte, 2 word, 3 double word), or -1 when the type is not
     * recognised.
     */
    static byte GetFbBlockPrm(byte PrmNo) {
        int TempPrmNo;
        // Parameter entries are 5 bytes each and follow a 3-byte call header. For example,
        // parameter 2 starts at offset 13.
        int PrmEprIndex = RunEpromAdr + 3 + PrmNo * 5;
        if (AlbeVik.PlcEprom[(PrmEprIndex)] == 0) {
            // Flag 0x10 means the argument is one of the caller's own parameters. Its five bytes
            // are copied from the previous frame, at LastEprIndex - 1.
            if ((AlbeVik.PlcEprom[PrmEprIndex + 2] & 0x10) == 0x10) {
                TempPrmNo = AlbeVik.PlcEprom[PrmEprIndex + 3];
                AlbeVik.FbTemp[AlbeVik.LastEprIndex][PrmNo][0] = AlbeVik.FbTemp[AlbeVik.LastEprIndex - 1][TempPrmNo][0];
                AlbeVik.FbTemp[AlbeVik.LastEprIndex][PrmNo][1] = AlbeVik.FbTemp[AlbeVik.LastEprIndex - 1][TempPrmNo][1];
                AlbeVik.FbTemp[AlbeVik.LastEprIndex][PrmNo][2] = AlbeVik.FbTemp[AlbeVik.LastEprIndex - 1][TempPrmNo][2];
                AlbeVik.FbTemp[AlbeVik.LastEprIndex][PrmNo][3] = AlbeVik.FbTemp[AlbeVik.LastEprIndex - 1][TempPrmNo][3];
                AlbeVik.FbTemp[AlbeVik.LastEprIndex][PrmNo][4] = AlbeVik.FbTemp[AlbeVik.LastEprIndex - 1][TempPrmNo][4];
                if (AlbeVik.FbTemp[AlbeVik.LastEprIndex][PrmNo][0] == 0) {
                    // In an address entry, the top three bits of byte 2 select the width; 0x60 and
                    // values of 0xA0 and above are not recognised.
                    switch (Helper.UByteToShort(AlbeVik.FbTemp[AlbeVik.LastEprIndex][PrmNo][2]) & 0xE0) {
                        case 0x00:
                            return 0x00;
                        case 0x20:
                            return 0x01;
                        case 0x40:
                            return 0x02;
                        case 0x80:
                            return 0x03;
                        default:
                            break;
                    }
                } else {
                    switch (AlbeVik.FbTemp[AlbeVik.LastEprIndex][PrmNo][0] & 0x0F) {
                        case 0x01:
                            return 0x00;
                        case 0x02:
                            return 0x01;
                        case 0x03:
                            return 0x02;
                        case 0x04:
                            return 0x03;
                        default:
                            break;
                    }
                }
            } else {
                AlbeVik.FbTemp[AlbeVik.LastEprIndex][PrmNo][0] = AlbeVik.PlcEprom[PrmEprIndex];
                AlbeVik.FbTemp[AlbeVik.LastEprIndex][PrmNo][1] = AlbeVik.PlcEprom[PrmEprIndex + 1];
                AlbeVik.FbTemp[AlbeVik.LastEprIndex][PrmNo][2] = AlbeVik.PlcEprom[PrmEprIndex + 2];
                AlbeVik.FbTemp[AlbeVik.LastEprIndex][PrmNo][3] = AlbeVik.PlcEprom[PrmEprIndex + 3];
                AlbeVik.FbTemp[AlbeVik.LastEprIndex][PrmNo][4] = AlbeVik.PlcEprom[PrmEprIndex + 4];
                switch (Helper.UByteToShort(AlbeVik.FbTemp[AlbeVik.LastEprIndex][PrmNo][2]) & 0xE0) {
                    case 0x00:
                        return 0x00;
                    case 0x20:
                        return 0x01;
                    case 0x40:
                        return 0x02;
                    case 0x80:
                        return 0x03;
                    default:
                        break;
                }
            }
        } else {
            // A nonzero first byte is a constant. Its low nibble gives the type, and bytes not
            // used by that width are zeroed.
            AlbeVik.FbTemp[AlbeVik.LastEprIndex][PrmNo][0] = AlbeVik.PlcEprom[PrmEprIndex];
            switch (AlbeVik.FbTemp[AlbeVik.LastEprIndex][PrmNo][0] & 0x0F) {
                case 0x01:
                    AlbeVik.FbTemp[AlbeVik.LastEprIndex][PrmNo][1] = 0x00;
                    AlbeVik.FbTemp[AlbeVik.LastEprIndex][PrmNo][2] = 0x00;
                    AlbeVik.FbTemp[AlbeVik.LastEprIndex][PrmNo][3] = 0x00;
                    // A bit constant is reduced to 0 or 1.
                    if (AlbeVik.PlcEprom[PrmEprIndex + 4] != 0) {
                        AlbeVik.FbTemp[AlbeVik.LastEprIndex][PrmNo][4] = 0x01;
                    } else {
                        AlbeVik.FbTemp[AlbeVik.LastEprIndex][PrmNo][4] = 0x00;
                    }
                    return 0x00;
                case 0x02:
                    AlbeVik.FbTemp[AlbeVik.LastEprIndex][PrmNo][1] = 0x00;
                    AlbeVik.FbTemp[AlbeVik.LastEprIndex][PrmNo][2] = 0x00;
                    AlbeVik.FbTemp[AlbeVik.LastEprIndex][PrmNo][3] = 0x00;
                    AlbeVik.FbTemp[AlbeVik.LastEprIndex][PrmNo][4] = AlbeVik.PlcEprom[PrmEprIndex + 4];
                    return 0x01;
                case 0x03:
                    AlbeVik.FbTemp[AlbeVik.LastEprIndex][PrmNo][1] = 0x00;
                    AlbeVik.FbTemp[AlbeVik.LastEprIndex][PrmNo][2] = 0x00;
                    AlbeVik.FbTemp[AlbeVik.LastEprIndex][PrmNo][3] = AlbeVik.PlcEprom[PrmEprIndex + 3];
                    AlbeVik.FbTemp[AlbeVik.LastEprIndex][PrmNo][4] = AlbeVik.PlcEprom[PrmEprIndex + 4];
                    return 0x02;
                case 0x04:
                    AlbeVik.FbTemp[AlbeVik.LastEprIndex][PrmNo][1] = AlbeVik.PlcEprom[PrmEprIndex + 1];
                    AlbeVik.FbTemp[AlbeVik.LastEprIndex][PrmNo][2] = AlbeVik.PlcEprom[PrmEprIndex + 2];
                    AlbeVik.FbTemp[AlbeVik.LastEprIndex][PrmNo][3] = AlbeVik.PlcEprom[PrmEprIndex + 3];
                    AlbeVik.FbTemp[AlbeVik.LastEprIndex][PrmNo][4] = AlbeVik.PlcEprom[PrmEprIndex + 4];
                    return 0x03;
                default:
                    break;
            }
        }
        return -1;
    }
}
