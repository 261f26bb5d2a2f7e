package AlbeVik;

public class Network {

    static int RunEpromAdr;      //actual position while running the program
    static int RegStartByteAdr;
    static short DataBlockNo;  //1 up  0= plc ram or timer ram
    static byte RegBitAdr;
    static byte RegByteLength;
    static byte TempConstant;     //if not = -1 : contain the network constant number
    //used by GetUnSigValueTwo, GetSigValueTwo and GetFloatValueTwo
    static long UnSigVariable1, UnSigVariable2;
    static int SigVariable1, SigVariable2;
    static float FloatVariable1, FloatVariable2;

    static void RegAdrMake(int EpromStart) {
        byte TempPrmNo;
        int TempBlockIndex;
        // Bit 4 of the second operand byte marks a function block parameter: the third byte is
        // then the parameter number in the current block's FbTemp entry, and the address comes
        // from there instead of from the eprom.
        if ((AlbeVik.PlcEprom[EpromStart + 1] & 16) != 0) {
            TempPrmNo = AlbeVik.PlcEprom[EpromStart + 2];
            TempBlockIndex = AlbeVik.LastEprIndex - 1;
            // A nonzero first FbTemp byte means the parameter holds a constant; only TempConstant
            // is set and the address fields keep their previous values, so readers must check
            // TempConstant first.
            if (AlbeVik.FbTemp[TempBlockIndex][TempPrmNo][0] != 0) {
                TempConstant = TempPrmNo;
            } else {
                TempConstant = -1;
                DataBlockNo = Helper.UByteToShort(AlbeVik.FbTemp[TempBlockIndex][TempPrmNo][1]);
                // The 16-bit start address is big-endian: high byte first, e.g. 0x01, 0x2C gives
                // 300.
                RegStartByteAdr = Helper.UByteToShort(AlbeVik.FbTemp[TempBlockIndex][TempPrmNo][2]) << 8
                        | Helper.UByteToShort(AlbeVik.FbTemp[TempBlockIndex][TempPrmNo][3]);
                RegBitAdr = AlbeVik.FbTemp[TempBlockIndex][TempPrmNo][4];
            }
        } else {
            TempConstant = -1;
            DataBlockNo = Helper.UByteToShort(AlbeVik.PlcEprom[EpromStart]);
            RegStartByteAdr = Helper.UByteToShort(AlbeVik.PlcEprom[EpromStart + 1]) << 8
                    | Helper.UByteToShort(AlbeVik.PlcEprom[EpromStart + 2]);
            RegBitAdr = AlbeVik.PlcEprom[EpromStart + 3];
        }
    }

    static byte GetBitValue(int EpromStart) {
        byte Result;
        RegAdrMake(EpromStart);
        if (TempConstant > -1) {
            // For a constant parameter the bit value is taken from its last byte only; any nonzero
            // byte counts as 1.
            if (AlbeVik.FbTemp[AlbeVik.LastEprIndex - 1][TempConstant][4] == 0) {
                Result = 0;
            } else {
                Result = 1;
            }
        } else {
            if (DataBlockNo == 0) {
                Result = (byte) (AlbeVik.PlcIO[RegStartByteAdr] & 1 << RegBitAdr);
            } else {
                Result = (byte) (Helper.GetDbUnSigByte(DataBlockNo, RegStartByteAdr) & 1 << RegBitAdr);
            }
        }
        // Normalised to 0 or 1 because the masked byte keeps the bit in its original position,
        // e.g. bit 3 yields 8.
        if (Result != 0) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Uses the address left by the last RegAdrMake or GetBitValue call, so one of them must run
     * first on the same operand.
     */
    static void SetBitValue(int Value) {
        if (TempConstant > -1) {
            // A constant parameter cannot be written; diagnostic 15 is raised and nothing is
            // stored.
            Helper.Diagnostic(15, AlbeVik.LastBlockType, AlbeVik.LastBlockNumber, 0);
        } else {
            if (Value == 1) {
                if (DataBlockNo == 0) {
                    AlbeVik.PlcIO[RegStartByteAdr] |= 1 << RegBitAdr;
                } else {
                    Helper.SetDbBit(DataBlockNo, RegStartByteAdr, RegBitAdr, (byte) 1);
                }
            } else {
                if (DataBlockNo == 0) {
                    AlbeVik.PlcIO[RegStartByteAdr] &= ~(1 << RegBitAdr);
                } else {
                    Helper.SetDbBit(DataBlockNo, RegStartByteAdr, RegBitAdr, (byte) 0);
                }               
            }
        }
    }

    // used by GetUnSigValueTwo & SetUnSigTarget
    // the upper 3 bits of the high address byte give the length, the lower 4 bits belong to the address
    ///////////////////////////////////////////////////////////////////////////
    static void AddressLengthAnalysis(int EpromStart) {
        byte TempPrmNo;
        int TempBlockIndex;
        short AdrHigh, AdrLow;
        short LengthBits;
        // Same bit 4 test and constant handling as RegAdrMake, but the high address byte also
        // carries the length code, so only its low 4 bits reach the address (range 0 to 4095).
        if ((AlbeVik.PlcEprom[EpromStart + 1] & 16) != 0) {
            TempPrmNo = AlbeVik.PlcEprom[EpromStart + 2];
            TempBlockIndex = AlbeVik.LastEprIndex - 1;
            if (AlbeVik.FbTemp[TempBlockIndex][TempPrmNo][0] != 0) {
                TempConstant = TempPrmNo;
            } else {
                TempConstant = -1;
                DataBlockNo = Helper.UByteToShort(AlbeVik.FbTemp[TempBlockIndex][TempPrmNo][1]);
                AdrHigh = Helper.UByteToShort(AlbeVik.FbTemp[TempBlockIndex][TempPrmNo][2]);
                AdrLow = Helper.UByteToShort(AlbeVik.FbTemp[TempBlockIndex][TempPrmNo][3]);
                LengthBits = (short) (AdrHigh & 224L);
                switch (LengthBits) {
                    case 32:
                        RegByteLength = 1;
                        break;
                    case 64:
                        RegByteLength = 2;
                        break;
                    default:
                        RegByteLength = 3;
                        break;
                }
                AdrHigh = (short) (AdrHigh & 15L);
                RegStartByteAdr = AdrHigh << 8 | AdrLow;
            }
        } else {
            TempConstant = -1;
            DataBlockNo = Helper.UByteToShort(AlbeVik.PlcEprom[EpromStart]);
            AdrHigh = Helper.UByteToShort(AlbeVik.PlcEprom[EpromStart + 1]);
            AdrLow = Helper.UByteToShort(AlbeVik.PlcEprom[EpromStart + 2]);
            LengthBits = (short) (AdrHigh & 224L);
            switch (LengthBits) {
                case 32:
                    RegByteLength = 1;
                    break;
                case 64:
                    RegByteLength = 2;
                    break;
                default:
                    RegByteLength = 3;
                    break;
            }
            AdrHigh = (short) (AdrHigh & 15L);
            RegStartByteAdr = AdrHigh << 8 | AdrLow;
        }
    }

    // unsigned value
    static void SetUnSigTarget(long Value) {
        if (TempConstant > -1) {
            Helper.Diagnostic(15, AlbeVik.LastBlockType, AlbeVik.LastBlockNumber, 0);
        } else {
            if (DataBlockNo == 0) {
                switch (RegByteLength) {
                    case 1:
                        AlbeVik.PlcIO[RegStartByteAdr] = (byte) Value;
                        break;
                    case 2:
                        Helper.SetPlcIOUnSigWord(RegStartByteAdr, (int) Value);
                        break;
                    default:
                        Helper.SetPlcIOUnSigDWord(RegStartByteAdr, (long) Value);
                        break;
                }
            } else {
                switch (RegByteLength) {
                    case 1:
                        Helper.SetDbUnSigByte(DataBlockNo, RegStartByteAdr, (short) Value);
                        break;
                    case 2:
                        Helper.SetDbUnSigWord(DataBlockNo, RegStartByteAdr, (int) Value);
                        break;
                    default:
                        Helper.SetDbUnSigDWord(DataBlockNo, RegStartByteAdr, (long) Value);
                        break;
                }
            }
        }
    }

    // signed value
    static void SetSigTarget(int Value) {
        if (TempConstant > -1) {
            Helper.Diagnostic(15, AlbeVik.LastBlockType, AlbeVik.LastBlockNumber, 0);
        } else {
            if (DataBlockNo == 0) //plc ram or timer
            {
                switch (RegByteLength) {
                    case 1:
                        AlbeVik.PlcIO[RegStartByteAdr] = (byte) Value;
                        break;
                    case 2:
                        Helper.SetPlcIOSigWord(RegStartByteAdr, (short) Value);
                        break;
                    default:
                        Helper.SetPlcIOSigDWord(RegStartByteAdr, (int) Value);
                        break;
                }
            } //datablock
            else {
                switch (RegByteLength) {
                    case 1:
                        Helper.SetDbSigByte(DataBlockNo, RegStartByteAdr, (byte) Value);
                        break;
                    case 2:
                        Helper.SetDbSigWord(DataBlockNo, RegStartByteAdr, (short) Value);
                        break;
                    default:
                        Helper.SetDbSigDWord(DataBlockNo, RegStartByteAdr, Value);
                        break;
                }
            }
        }
    }

    // unsigned value
    static long GetUnSigValueFromVar() {
        int TempBlockIndex;
        if (TempConstant > -1) {
            TempBlockIndex = AlbeVik.LastEprIndex - 1;
            // A constant is stored big-endian in FbTemp bytes 1 to 4, regardless of RegByteLength,
            // which is not set on the constant path.
            return Helper.UByteToShort(AlbeVik.FbTemp[TempBlockIndex][TempConstant][1]) << 24
                    | Helper.UByteToShort(AlbeVik.FbTemp[TempBlockIndex][TempConstant][2]) << 16
                    | Helper.UByteToShort(AlbeVik.FbTemp[TempBlockIndex][TempConstant][3]) << 8
                    | Helper.UByteToShort(AlbeVik.FbTemp[TempBlockIndex][TempConstant][4]);
        } else {
            if (DataBlockNo == 0) {
                switch (RegByteLength) {
                    case 1:
                        return Helper.UByteToShort(AlbeVik.PlcIO[RegStartByteAdr]);
                    case 2:
                        return (long) Helper.GetPlcIOUnSigWord(RegStartByteAdr);
                    default:
                        return Helper.GetPlcIOUnSigDWord(RegStartByteAdr);
                }
            } else {
                switch (RegByteLength) {
                    case 1:
                        return (long) Helper.GetDbUnSigByte(DataBlockNo, RegStartByteAdr);
                    case 2:
                        return (long) Helper.GetDbUnSigWord(DataBlockNo, RegStartByteAdr);
                    default:
                        return Helper.GetDbUnSigDWord(DataBlockNo, RegStartByteAdr);
                }
            }
        }
    }

    // signed value
    static int GetSigValueFromVar() {
        int TempBlockIndex;
        if (TempConstant > -1) {
            TempBlockIndex = AlbeVik.LastEprIndex - 1;
            // Bytes are read unsigned and combined into 32 bits, so the top byte supplies the
            // sign, e.g. 0xFF,0xFF,0xFF,0xFE gives -2.
            return (int) (Helper.UByteToShort(AlbeVik.FbTemp[TempBlockIndex][TempConstant][1]) << 24
                    | Helper.UByteToShort(AlbeVik.FbTemp[TempBlockIndex][TempConstant][2]) << 16
                    | Helper.UByteToShort(AlbeVik.FbTemp[TempBlockIndex][TempConstant][3]) << 8
                    | Helper.UByteToShort(AlbeVik.FbTemp[TempBlockIndex][TempConstant][4]));
        } else {
            if (DataBlockNo == 0) {
                switch (RegByteLength) {
                    case 1:
                        // A plain byte from PlcIO is sign-extended here, unlike the unsigned path.
                        return (int) AlbeVik.PlcIO[RegStartByteAdr];
                    case 2:
                        return (int) Helper.GetPlcIOSigWord(RegStartByteAdr);
                    default:
                        return (int) Helper.GetPlcIOSigDWord(RegStartByteAdr);
                }
            } else {
                switch (RegByteLength) {
                    case 1:
                        return (int) Helper.GetDbSigByte(DataBlockNo, RegStartByteAdr);
                    case 2:
                        return (int) Helper.GetDbSigWord(DataBlockNo, RegStartByteAdr);
                    default:
                        return (int) Helper.GetDbSigDWord(DataBlockNo, RegStartByteAdr);
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    static void GetUnSigValueTwo() {
        //first variable
        AddressLengthAnalysis(RunEpromAdr + 1);
        UnSigVariable1 = GetUnSigValueFromVar();

        //second variable
        if (AlbeVik.PlcEprom[RunEpromAdr + 4] == 0) {
            AddressLengthAnalysis(RunEpromAdr + 6);
            UnSigVariable2 = GetUnSigValueFromVar();
        } else {
            // The cast to long comes before the shift so the top byte is not sign-extended into
            // the upper 32 bits.
            UnSigVariable2 = (long) Helper.UByteToShort(AlbeVik.PlcEprom[RunEpromAdr + 5]) << 24
                    | Helper.UByteToShort(AlbeVik.PlcEprom[RunEpromAdr + 6]) << 16
                    | Helper.UByteToShort(AlbeVik.PlcEprom[RunEpromAdr + 7]) << 8
                    | Helper.UByteToShort(AlbeVik.PlcEprom[RunEpromAdr + 8]);
        }
    }

    static void GetSigValueTwo() {
        //first variable
        AddressLengthAnalysis(RunEpromAdr + 1);
        SigVariable1 = GetSigValueFromVar();

        //second variable
        if (AlbeVik.PlcEprom[RunEpromAdr + 4] == 0) {
            AddressLengthAnalysis(RunEpromAdr + 6);
            SigVariable2 = GetSigValueFromVar();
        } else {
            SigVariable2 = (int) (Helper.UByteToShort(AlbeVik.PlcEprom[RunEpromAdr + 5]) << 24
                    | Helper.UByteToShort(AlbeVik.PlcEprom[RunEpromAdr + 6]) << 16
                    | Helper.UByteToShort(AlbeVik.PlcEprom[RunEpromAdr + 7]) << 8
                    | Helper.UByteToShort(AlbeVik.PlcEprom[RunEpromAdr + 8]));
        }

    }

    // one variable     
    static long GetUnSigValue(int Address) {
        // A zero flag byte means an address follows at Address + 2; otherwise bytes +1 to +4 are a
        // big-endian constant.
        if (AlbeVik.PlcEprom[Address] == 0) //if program direct address
        {
            AddressLengthAnalysis(Address + 2);
            return GetUnSigValueFromVar();
        } else //constant value
        {
            return (long) Helper.UByteToShort(AlbeVik.PlcEprom[Address + 1]) << 24
                    | Helper.UByteToShort(AlbeVik.PlcEprom[Address + 2]) << 16
                    | Helper.UByteToShort(AlbeVik.PlcEprom[Address + 3]) << 8
                    | Helper.UByteToShort(AlbeVik.PlcEprom[Address + 4]);
        }
    }

    static int GetSigValue(int Address) {
        if (AlbeVik.PlcEprom[Address] == 0) {
            AddressLengthAnalysis(Address + 2);
            return GetSigValueFromVar();
        } else {
            return (Helper.UByteToShort(AlbeVik.PlcEprom[Address + 1]) << 24
                    | Helper.UByteToShort(AlbeVik.PlcEprom[Address + 2]) << 16
                    | Helper.UByteToShort(AlbeVik.PlcEprom[Address + 3]) << 8
                    | Helper.UByteToShort(AlbeVik.PlcEprom[Address + 4]));
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // must be called after AddressLengthAnalysis()
    ///////////////////////////////////////////////////////////////////////////
    static void SetFloat(float Value) {
        int ByteValue;
        if (TempConstant > -1) {
            Helper.Diagnostic(15, AlbeVik.LastBlockType, AlbeVik.LastBlockNumber, 0);
        } else {
            // The float is stored as its 32-bit IEEE pattern, big-endian, matching GetFloat;
            // RegByteLength is ignored and four bytes are always written.
            ByteValue = Float.floatToIntBits(Value);
            if (DataBlockNo == 0) {
                AlbeVik.PlcIO[RegStartByteAdr] = (byte) (ByteValue >> 24 & 255);
                AlbeVik.PlcIO[RegStartByteAdr + 1] = (byte) (ByteValue >> 16 & 255);
                AlbeVik.PlcIO[RegStartByteAdr + 2] = (byte) (ByteValue >> 8 & 255);
                AlbeVik.PlcIO[RegStartByteAdr + 3] = (byte) (ByteValue & 255);
            } else {
                Helper.SetDbSigDWord(DataBlockNo, RegStartByteAdr, ByteValue);
            }
        }
    }

    static float GetFloat() {
        int TempBlockIndex;
        int i, Adr;
        if (TempConstant > -1) {
            TempBlockIndex = AlbeVik.LastEprIndex - 1;
            // A constant float parameter is read from FbTemp bytes 1 to 4 as raw IEEE bits.
            return Float.intBitsToFloat(Helper.UByteToShort(AlbeVik.FbTemp[TempBlockIndex][TempConstant][1]) << 24
                    | Helper.UByteToShort(AlbeVik.FbTemp[TempBlockIndex][TempConstant][2]) << 16
                    | Helper.UByteToShort(AlbeVik.FbTemp[TempBlockIndex][TempConstant][3]) << 8
                    | Helper.UByteToShort(AlbeVik.FbTemp[TempBlockIndex][TempConstant][4]));
             
        } else {
            if (DataBlockNo == 0) {
                return Float.intBitsToFloat(Helper.UByteToShort(AlbeVik.PlcIO[RegStartByteAdr]) << 24
                        | Helper.UByteToShort(AlbeVik.PlcIO[RegStartByteAdr + 1]) << 16
                        | Helper.UByteToShort(AlbeVik.PlcIO[RegStartByteAdr + 2]) << 8
                        | Helper.UByteToShort(AlbeVik.PlcIO[RegStartByteAdr + 3]));
            } else{
                // Each data block has a 5-byte entry in the setup eprom starting at 2580 for block
                // 1: three bytes of start address in PlcEprom, then two bytes of block length.
                // Example: block 2 reads entries 2585 to 2589.
                i = DataBlockNo * 5 + 2575;
                Adr = Helper.UByteToShort(AlbeVik.PlcSetupEprom[i]) << 16
                        | Helper.UByteToShort(AlbeVik.PlcSetupEprom[i + 1]) << 8
                        | Helper.UByteToShort(AlbeVik.PlcSetupEprom[i + 2]);
                // A first address byte of 255 marks a block that is not set up; diagnostic 4 is
                // raised and 0.0 is returned instead of reading.
                if (Helper.UByteToShort(AlbeVik.PlcSetupEprom[i]) == 255) {
                    Helper.Diagnostic(4, AlbeVik.LastBlockType, AlbeVik.LastBlockNumber, DataBlockNo - 1);
                    return 0.0f;
                } else {
                    i = Helper.UByteToShort(AlbeVik.PlcSetupEprom[i + 3]) << 8
                            | Helper.UByteToShort(AlbeVik.PlcSetupEprom[i + 4]);
                    // The four float bytes must fit inside the block length, so a block of length
                    // 10 accepts start addresses 0 to 6 only; otherwise diagnostic 8 and 0.0.
                    if (i < RegStartByteAdr + 4) {
                        Helper.Diagnostic(8, AlbeVik.LastBlockType, AlbeVik.LastBlockNumber, DataBlockNo - 1);
                        return 0.0f;
                    } else {
                        // Data block bytes live in PlcEprom at the block's start address plus the
                        // register address.
                        return Float.intBitsToFloat(Helper.UByteToShort(AlbeVik.PlcEprom[Adr + RegStartByteAdr]) << 24
                                | Helper.UByteToShort(AlbeVik.PlcEprom[Adr + RegStartByteAdr + 1]) << 16
                                | Helper.UByteToShort(AlbeVik.PlcEprom[Adr + RegStartByteAdr + 2]) << 8
                                | Helper.UByteToShort(AlbeVik.PlcEprom[Adr + RegStartByteAdr + 3]));
                    }
                }
                
           }         
        }         
   }

    static void GetFloatValueTwo() {
        //first variable
        AddressLengthAnalysis(RunEpromAdr + 1);
        FloatVariable1 = GetFloat();
        //second variable
        if (AlbeVik.PlcEprom[RunEpromAdr + 4] == 0) {
            AddressLengthAnalysis(RunEpromAdr + 6);
            FloatVariable2 = GetFloat();
        } else {
            FloatVariable2 = Float.intBitsToFloat(Helper.UByteToShort(AlbeVik.PlcEprom[RunEpromAdr + 5]) << 24
                    | Helper.UByteToShort(AlbeVik.PlcEprom[RunEpromAdr + 6]) << 16
                    | Helper.UByteToShort(AlbeVik.PlcEprom[RunEpromAdr + 7]) << 8
                    | Helper.UByteToShort(AlbeVik.PlcEprom[RunEpromAdr + 8]));
        }
    }

    static float GetFloatValue(int EpromStart) {
        if (AlbeVik.PlcEprom[EpromStart] == 0) //if program direct address
        {
            AddressLengthAnalysis(EpromStart + 2);
            return GetFloat();
        } else //constant value
        {
            return Float.intBitsToFloat(Helper.UByteToShort(AlbeVik.PlcEprom[EpromStart + 1]) << 24
                    | Helper.UByteToShort(AlbeVik.PlcEprom[EpromStart + 2]) << 16
                    | Helper.UByteToShort(AlbeVik.PlcEprom[EpromStart + 3]) << 8
                    | Helper.UByteToShort(AlbeVik.PlcEprom[EpromStart + 4]));
        }
    }

    /**
     * Resets runtime state after a program error; must clear PrgErr and the error area so the next
     * cycle starts without leftovers.
     */
    static void ErrorClear() {

        int ifor;
        // stop timers, PWM & PID, & clear serial communication    
        for (ifor = 0; ifor < 256; ifor++) {
            AlbeVik.TimerActive[ifor] = 0;
            AlbeVik.TimerSetValue[ifor] = 0;
            // Always true inside this loop, so the PWM and PID arrays are cleared for all 256
            // entries like the timers.
            if (ifor < 256) {
                AlbeVik.PwmActive[ifor] = 0;
                AlbeVik.PwmValue[ifor] = 0;
                AlbeVik.PidActive[ifor] = 0;
                AlbeVik.PidError[ifor][0] = 0;
                AlbeVik.PidError[ifor][1] = 0;
                AlbeVik.PidError[ifor][2] = 0;
            }
        }
        AlbeVik.SerialSendOk = false;
        AlbeVik.SerialBusy = false;
        AlbeVik.PrgErr = 0;
        // The setup eprom holds, at 3890 and 3891, the big-endian PlcIO address of a 4-byte area
        // that is zeroed here.
        ifor = Helper.UByteToShort(AlbeVik.PlcSetupEprom[3890]) << 8
                | Helper.UByteToShort(AlbeVik.PlcSetupEprom[3891]);
        AlbeVik.PlcIO[ifor] = 0;
        AlbeVik.PlcIO[ifor + 1] = 0;
        AlbeVik.PlcIO[ifor + 2] = 0;
        AlbeVik.PlcIO[ifor + 3] = 0;
    }
}
