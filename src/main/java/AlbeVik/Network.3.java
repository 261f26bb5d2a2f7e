package AlbeVik;

public class Network {

    
    static int RunEpromAdr;
                
    static int LastEprAddressBeforeNot;


    static int RegStartByteAdr;


    static short DataBlockNo;


    static byte RegBitAdr;

    static byte TempConstant;

    static long UnSigVariable1;

    static long UnSigVariable2;

    static int SigVariable1;

    static int SigVariable2;


    static float FloatVariable1;


    static float FloatVariable2;


    /**
     * The opcode stored at LastEprAddressBeforeNot picks how far past RunEpromAdr to jump: 8 for
     * opcodes 1, 2, 6 and 7, 12 for 8 to 25, 109 and 110, and 4 for 28. Any other opcode leaves
     * RunEpromAdr where it is.
     */
    static int InstructionGetNotAdr()
    {
        // This reads the opcode at the saved address but adds the offset to the current
        // RunEpromAdr, so both addresses must be set consistently before the call.
        switch (AlbeVik_2.PlcEprom[LastEprAddressBeforeNot])
        {
            case 1:return (RunEpromAdr + 8); 
            case 2:return (RunEpromAdr + 8); 
            case 6:return (RunEpromAdr + 8); 
            case 7:return (RunEpromAdr + 8); 
            case 8:return (RunEpromAdr + 12); 
            case 9:return (RunEpromAdr + 12); 
            case 10:return (RunEpromAdr + 12); 
            case 11:return (RunEpromAdr + 12); 
            case 12:return (RunEpromAdr + 12); 
            case 13:return (RunEpromAdr + 12); 
            case 14:return (RunEpromAdr + 12); 
            case 15:return (RunEpromAdr + 12); 
            case 16:return (RunEpromAdr + 12); 
            case 17:return (RunEpromAdr + 12); 
            case 18:return (RunEpromAdr + 12); 
            case 19:return (RunEpromAdr + 12); 
            case 20:return (RunEpromAdr + 12); 
            case 21:return (RunEpromAdr + 12); 
            case 22:return (RunEpromAdr + 12); 
            case 23:return (RunEpromAdr + 12); 
            case 24:return (RunEpromAdr + 12); 
            case 25:return (RunEpromAdr + 12); 
            case 28:return (RunEpromAdr + 4); 
            case 109:return (RunEpromAdr+12); 
            case 110:return (RunEpromAdr+12);
        }
        return RunEpromAdr;
    }

    static byte BitLogicNO(byte Bit) {
        // A set bit continues to the instruction 5 bytes on. A clear bit records this instruction
        // as the last false one and jumps 8 bytes.
        if (Bit == 1) 
        {
            RunEpromAdr = GetEpromAddress(RunEpromAdr + 5);  
            return 1;               
        }
        else
        {
            LastEprAddressBeforeNot = RunEpromAdr;
            RunEpromAdr = GetEpromAddress(RunEpromAdr + 8); 
            return 0;
        } 
    }

    static byte BitLogicNC(byte bit)
    {
        // This mirrors BitLogicNO: a set bit is the false case and takes the 8-byte jump.
        if (bit == 1) 
        {
            LastEprAddressBeforeNot = RunEpromAdr;
            RunEpromAdr = GetEpromAddress(RunEpromAdr + 8);
            return 0;
        }
        else
        {
            RunEpromAdr = GetEpromAddress(RunEpromAdr + 5);
            return 1;
        }
    }

    static void BitLogicSet()
    {
        RegAdrMake(RunEpromAdr + 1); 
        SetBitValue(1); 
        RunEpromAdr = GetEpromAddress(RunEpromAdr + 5); 
        return;
    }

    static void BitLogicReset()
    {
        RegAdrMake(RunEpromAdr + 1);
        SetBitValue(0);
        RunEpromAdr = GetEpromAddress(RunEpromAdr + 5);
        return;
    }

    /**
     * In this code it behaves exactly like BitLogicSet and writes 1 on every call. The output is
     * never cleared here.
     */
    static void BitLogicOutput()
    {
        RegAdrMake(RunEpromAdr + 1);
        SetBitValue(1);
        RunEpromAdr = GetEpromAddress(RunEpromAdr + 5);
        return;
    }

    static byte BitLogicP()
    {
        // Rising-edge detect. The input is at +1 and the stored memory bit is at +5. A clear input
        // re-arms the memory, so the next 0-to-1 change fires once.
        if (GetBitValue(RunEpromAdr + 1) == 0) 
        { 
            RegAdrMake(RunEpromAdr + 5); 
            SetBitValue(0);     
            // The flag byte at +15 chooses which address is stored as the last false one. A value
            // of 1 stores +9; any other value stores +12.
            if (AlbeVik_2.PlcEprom[RunEpromAdr + 15] != 1) 
                LastEprAddressBeforeNot = GetEpromAddress(RunEpromAdr + 12);
            else 
                LastEprAddressBeforeNot = GetEpromAddress(RunEpromAdr + 9); 

            RunEpromAdr = GetEpromAddress(RunEpromAdr + 12);  
            return 0;
        } 
        // The input is set and the memory is clear, so this scan is the edge. The memory is
        // latched so the following scans return 0.
        if (GetBitValue(RunEpromAdr + 5) == 0) 
        {
            RegAdrMake(RunEpromAdr + 5); 
            SetBitValue(1);    
            RunEpromAdr = GetEpromAddress(RunEpromAdr + 9);
            return 1;    
        }
        else
        {
            if (AlbeVik_2.PlcEprom[RunEpromAdr + 15] != 1)
                LastEprAddressBeforeNot = GetEpromAddress(RunEpromAdr + 12);
            else 
                LastEprAddressBeforeNot = GetEpromAddress(RunEpromAdr + 9); 

            RunEpromAdr = GetEpromAddress(RunEpromAdr + 12);
            return 0;
        }
    }

    static byte BitLogicPTrig(byte bit)
    {
        // The result is 1 only when the incoming bit is 0. Then the bit at +1 is set and execution
        // moves 5 bytes on.
        if (bit == 0) 
        {
            RegAdrMake(RunEpromAdr + 1); 
            SetBitValue(1);       
            RunEpromAdr = GetEpromAddress(RunEpromAdr +5);
            return 1;
        }
        else
        {
            // This uses the same flag rule as BitLogicP, but with the flag at +11 and offsets 8
            // and 5.
            if (AlbeVik_2.PlcEprom[RunEpromAdr + 11] != 1) 
                LastEprAddressBeforeNot = GetEpromAddress(RunEpromAdr + 8);
            else 
                LastEprAddressBeforeNot = GetEpromAddress(RunEpromAdr + 5);

            RunEpromAdr = GetEpromAddress(RunEpromAdr + 8);
            return 0;
        }
    }

    static byte BitLogicN()
    {
        // This is the counterpart of BitLogicP. A set input at +1 re-arms the memory bit, and a
        // clear input with a clear memory bit returns 1 once.
        if (GetBitValue(RunEpromAdr + 1) != 0) 
        { 
            RegAdrMake(RunEpromAdr + 5); 
            SetBitValue(0);     
            if (AlbeVik_2.PlcEprom[RunEpromAdr + 15] !=1) 
                LastEprAddressBeforeNot = GetEpromAddress(RunEpromAdr + 12);
            else 
                LastEprAddressBeforeNot = GetEpromAddress(RunEpromAdr + 9); 

            RunEpromAdr = GetEpromAddress(RunEpromAdr + 12);  
            return 0;
        }
        else if (GetBitValue(RunEpromAdr + 5) == 0) 
        {
            RegAdrMake(RunEpromAdr + 5); 
            SetBitValue(1);    
            RunEpromAdr = GetEpromAddress(RunEpromAdr + 9);
            return 1;    
        }
        else 
        {
            if (AlbeVik_2.PlcEprom[RunEpromAdr + 15] != 1) 
                LastEprAddressBeforeNot = GetEpromAddress(RunEpromAdr + 12);
            else 
                LastEprAddressBeforeNot = GetEpromAddress(RunEpromAdr + 9); 
            RunEpromAdr = GetEpromAddress(RunEpromAdr + 12);
            return 0;
        }
    }

    static void BitLogicNTrig()
    {
        // This always writes 1 to the bit at +1 and returns no result.
        RegAdrMake(RunEpromAdr + 1);
        SetBitValue(1);       
        if (AlbeVik_2.PlcEprom[RunEpromAdr + 11] != 1) 
            LastEprAddressBeforeNot = GetEpromAddress(RunEpromAdr + 8);
        else
            LastEprAddressBeforeNot = GetEpromAddress(RunEpromAdr + 5); 

        RunEpromAdr = GetEpromAddress(RunEpromAdr +8);
        return;
    }

    static void BitLogicSetReset()
    {
        // Reset (+5) is checked first, so it wins when both inputs are set. With neither input
        // set, the bit at +9 keeps its value.
        if (GetBitValue(RunEpromAdr + 5) != 0)   
        {
            RegAdrMake(RunEpromAdr + 9);
            SetBitValue(0);
        }
        else if (GetBitValue(RunEpromAdr + 1) != 0)   
        {
            RegAdrMake(RunEpromAdr + 9);
            SetBitValue(1);
        }
        RunEpromAdr = GetEpromAddress(RunEpromAdr + 13); 
        return;
    }

    static void BitLogicResetSet()
    {
        // Here the input at +5 writes 1 and is checked first, so it dominates. With neither input
        // set, nothing is written.
        if (GetBitValue(RunEpromAdr + 5) != 0)   
        {
            RegAdrMake(RunEpromAdr + 9);
            SetBitValue(1);
        }
        else if (GetBitValue(RunEpromAdr + 1) != 0)   
        {
            RegAdrMake(RunEpromAdr + 9);
            SetBitValue(0);
        }
        RunEpromAdr = GetEpromAddress(RunEpromAdr + 13); 
        return;
    }

    static void BitLogicSetBF()
    {
        long ReadValue = GetUnSigValue(RunEpromAdr + 5);
        if (ReadValue != 0) 
        {
            // The count is capped at 1024 bits. For example, 5000 becomes 1024.
            if (ReadValue > 1024) 
                ReadValue = 1024;

            RegAdrMake(RunEpromAdr + 1); 
            // Bits are written only when RegAdrMake has left TempConstant at 0xFF. Otherwise the
            // instruction is skipped apart from the jump.
            if (TempConstant == (byte)(0xFF)) 
            {
                for(int i=0; i<ReadValue; i++)
                {
                    // Bits at byte 3072 or beyond are not written. The loop still runs its full
                    // count without advancing.
                    if (RegStartByteAdr < 3072) 
                    {
                        SetBitValue(1); 
                        // On an error this returns before RunEpromAdr moves, so the same
                        // instruction stays current.
                        if (AlbeVik_2.PrgErr != 0) 
                            return;

                        // Bit addresses run 0 to 7 and then carry into the next byte. Starting at
                        // bit 6 with a count of 3 writes bits 6 and 7 of byte n and bit 0 of byte
                        // n+1.
                        if (RegBitAdr < 7) 
                            RegBitAdr++;
                        else 
                        {
                            RegBitAdr = 0;
                            RegStartByteAdr++;
                        }
                    }
                }  
            }
        }
        RunEpromAdr = GetEpromAddress(RunEpromAdr + 10);
        return;
    }

    static void BitLogicResetBF()
    {
        long ReadValue = GetUnSigValue(RunEpromAdr + 5);
        if (ReadValue != 0) 
        {
            if (ReadValue >1024) 
                ReadValue = 1024;

            RegAdrMake(RunEpromAdr + 1); 
            // The same rules apply as in BitLogicSetBF: a cap of 1024, a byte limit of 3072, an
            // early return on error, and a carry at bit 7.
            if (TempConstant == (byte)(0xFF)) 
            {
                for(int i=0; i<ReadValue; i++)
                {
                    if (RegStartByteAdr < 3072) 
                    {
                        SetBitValue(0); 
                        if (AlbeVik_2.PrgErr != 0) 
                            return;

                        if (RegBitAdr < 7) 
                            RegBitAdr++;
                        else 
                        {
                            RegBitAdr = 0;
                            RegStartByteAdr++;
                        }
                    }
                }
            }
        }
        RunEpromAdr = GetEpromAddress(RunEpromAdr + 10);
        return;
    }

    static byte EqualUInt()
    {
        // All comparisons share one layout. True moves 9 bytes on. False records this instruction
        // as the last false one and moves 12 bytes on.
        GetUnSigValueTwo();
        if (UnSigVariable1 == UnSigVariable2) 
        {
            RunEpromAdr = GetEpromAddress(RunEpromAdr + 9);
            return 1;
        }
        else 
        {
            LastEprAddressBeforeNot = RunEpromAdr;
            RunEpromAdr = GetEpromAddress(RunEpromAdr + 12);
            return 0;
        }
    }

    static byte GreaterSmallUInt()
    {
        GetUnSigValueTwo();
        if (UnSigVariable1 != UnSigVariable2) 
        {
            RunEpromAdr = GetEpromAddress(RunEpromAdr + 9);
            return 1;
        }
        else 
        {
            LastEprAddressBeforeNot = RunEpromAdr;
            RunEpromAdr = GetEpromAddress(RunEpromAdr + 12);
            return 0;
        }
    }

    static byte GreaterEqualUInt()
    {
        GetUnSigValueTwo();
        if (UnSigVariable1 >= UnSigVariable2) 
        {
            RunEpromAdr = GetEpromAddress(RunEpromAdr + 9);
            return 1;
        }
        else 
        {
            LastEprAddressBeforeNot = RunEpromAdr;
            RunEpromAdr = GetEpromAddress(RunEpromAdr + 12);
            return 0;
        }
    }

    static byte SmallEqualUInt()
    {
        GetUnSigValueTwo();
        if (UnSigVariable1 <= UnSigVariable2) 
        {
            RunEpromAdr = GetEpromAddress(RunEpromAdr + 9);
            return 1;
        }
        else 
        {
            LastEprAddressBeforeNot = RunEpromAdr;
            RunEpromAdr = GetEpromAddress(RunEpromAdr + 12);
            return 0;
        }
    }

    static byte GreaterUInt()
    {
        GetUnSigValueTwo();
        if (UnSigVariable1 > UnSigVariable2) 
        {
            RunEpromAdr = GetEpromAddress(RunEpromAdr + 9);
            return 1;
        }
        else 
        {
            LastEprAddressBeforeNot = RunEpromAdr;
            RunEpromAdr = GetEpromAddress(RunEpromAdr + 12);
            return 0;
        }
    }

    static byte SmallUInt()
    {
        GetUnSigValueTwo();
        if (UnSigVariable1 < UnSigVariable2) 
        {
            RunEpromAdr = GetEpromAddress(RunEpromAdr + 9);
            return 1;
        }
        else 
        {
            LastEprAddressBeforeNot = RunEpromAdr;
            RunEpromAdr = GetEpromAddress(RunEpromAdr + 12);
            return 0;
        }
    }

    static byte EqualSInt()
    {
        GetSigValueTwo();
        if (SigVariable1 == SigVariable2) 
        {
            RunEpromAdr = GetEpromAddress(RunEpromAdr + 9);
            return 1;
        }
        else 
        {
            LastEprAddressBeforeNot = RunEpromAdr;
            RunEpromAdr = GetEpromAddress(RunEpromAdr + 12);
            return 0;
        }
    }

    static byte GreaterSmallSInt()
    {
        GetSigValueTwo();
        if (SigVariable1 != SigVariable2) 
        {
            RunEpromAdr = GetEpromAddress(RunEpromAdr + 9);
            return 1;
        }
        else 
        {
            LastEprAddressBeforeNot = RunEpromAdr;
            RunEpromAdr = GetEpromAddress(RunEpromAdr + 12);
            return 0;
        }
    }

    static byte GreaterEqualSInt()
    {
        GetSigValueTwo();
        if (SigVariable1 >= SigVariable2) 
        {
            RunEpromAdr = GetEpromAddress(RunEpromAdr + 9);
            return 1;
        }
        else 
        {
            LastEprAddressBeforeNot = RunEpromAdr;
            RunEpromAdr = GetEpromAddress(RunEpromAdr + 12);
            return 0;
        }
    }

    static byte SmallEqualSInt()
    {
        GetSigValueTwo();
        if (SigVariable1 <= SigVariable2) 
        {
            RunEpromAdr = GetEpromAddress(RunEpromAdr + 9);
            return 1;
        }
        else 
        {
            LastEprAddressBeforeNot = RunEpromAdr;
            RunEpromAdr = GetEpromAddress(RunEpromAdr + 12);
            return 0;
        }
    }

    static byte GreaterSInt()
    {
        GetSigValueTwo();
        if (SigVariable1 > SigVariable2) 
        {
            RunEpromAdr = GetEpromAddress(RunEpromAdr + 9);
            return 1;
        }
        else 
        {
            LastEprAddressBeforeNot = RunEpromAdr;
            RunEpromAdr = GetEpromAddress(RunEpromAdr + 12);
            return 0;
        }
    }

    static byte SmallSInt()
    {
        GetSigValueTwo();
        if (SigVariable1 < SigVariable2) 
        {
            RunEpromAdr = GetEpromAddress(RunEpromAdr + 9);
            return 1;
        }
        else 
        {
            LastEprAddressBeforeNot = RunEpromAdr;
            RunEpromAdr = GetEpromAddress(RunEpromAdr + 12);
            return 0;
        }
    }

    static byte EqualFInt()
    {
        GetFloatValueTwo();
        // If either float is NaN, ==, <, <=, > and >= are false, while != is true.
        if (FloatVariable1 == FloatVariable2) 
        {
            RunEpromAdr = GetEpromAddress(RunEpromAdr + 9);
            return 1;
        }
        else 
        {
            LastEprAddressBeforeNot = RunEpromAdr;
            RunEpromAdr = GetEpromAddress(RunEpromAdr + 12);
            return 0;
        }
    }

    static byte GreaterSmallFInt()
    {
        GetFloatValueTwo();
        if (FloatVariable1 != FloatVariable2) 
        {
            RunEpromAdr = GetEpromAddress(RunEpromAdr + 9);
            return 1;
        }
        else 
        {
            LastEprAddressBeforeNot = RunEpromAdr;
            RunEpromAdr = GetEpromAddress(RunEpromAdr + 12);
            return 0;
        }
    }

    static byte GreaterEqualFInt()
    {
        GetFloatValueTwo();
        if (FloatVariable1 >= FloatVariable2) 
        {
            RunEpromAdr = GetEpromAddress(RunEpromAdr + 9);
            return 1;
        }
        else 
        {
            LastEprAddressBeforeNot = RunEpromAdr;
            RunEpromAdr = GetEpromAddress(RunEpromAdr + 12);
            return 0;
        }
    }

    static byte SmallEqualFInt()
    {
        GetFloatValueTwo();
        if (FloatVariable1 <= FloatVariable2) 
        {
            RunEpromAdr = GetEpromAddress(RunEpromAdr + 9);
            return 1;
        }
        else 
        {
            LastEprAddressBeforeNot = RunEpromAdr;
            RunEpromAdr = GetEpromAddress(RunEpromAdr + 12);
            return 0;
        }
    }

    static byte GreaterFInt()
    {
        GetFloatValueTwo();
        if (FloatVariable1 > FloatVariable2) 
        {
            RunEpromAdr = GetEpromAddress(RunEpromAdr + 9);
            return 1;
        }
        else 
        {
            LastEprAddressBeforeNot = RunEpromAdr;
            RunEpromAdr = GetEpromAddress(RunEpromAdr + 12);
            return 0;
        }
    }

    static byte SmallFInt()
    {
        GetFloatValueTwo();
        if (FloatVariable1 < FloatVariable2) 
        {
            RunEpromAdr = GetEpromAddress(RunEpromAdr + 9);
            return 1;
        }
        else 
        {
            LastEprAddressBeforeNot = RunEpromAdr;
            RunEpromAdr = GetEpromAddress(RunEpromAdr + 12);
            return 0;
        }
    }

    static void SIntToFloat()
    {
        int IntNumber;
        float FloatNumber;       

        AddressLengthAnalysis(RunEpromAdr + 1); 
        IntNumber = GetSigValueFromVar(); 

        // A float holds 24 significant bits, so a large int can round. For example, 16777217
        // becomes 16777216.
        FloatNumber = (float)IntNumber;

        AddressLengthAnalysis(RunEpromAdr + 4); 
        SetFloat(FloatNumber); 

        RunEpromAdr = GetEpromAddress(RunEpromAdr + 7); 
        return;
    }

    static void FloatToSInt()
    {
        int IntNumber;
        float FloatNumber;        

        AddressLengthAnalysis(RunEpromAdr + 1); 
        FloatNumber = GetFloat(); 

        // A Java cast truncates toward zero. For example, -2.7 becomes -2, NaN becomes 0, and
        // out-of-range values clamp to the int limits.
        IntNumber = (int)FloatNumber;

        AddressLengthAnalysis(RunEpromAdr + 4); 
        SetSigTarget(IntNumber); 

        RunEpromAdr = GetEpromAddress(RunEpromAdr + 7);
        return;
    }

    static void UIntToFloat()
    {
        long UIntNumber;
        float FloatNumber;

        AddressLengthAnalysis(RunEpromAdr + 1); 
        UIntNumber = GetUnSigValueFromVar(); 

        // Large values lose precision in the same way as in SIntToFloat.
        FloatNumber = (float)UIntNumber;

        AddressLengthAnalysis(RunEpromAdr + 4); 
        SetFloat(FloatNumber); 

        RunEpromAdr = GetEpromAddress(RunEpromAdr + 7);
        return;
    }

    static void FloatToUInt()
    {
        long UIntNumber;
        float FloatNumber;      

        AddressLengthAnalysis(RunEpromAdr + 1); 
        FloatNumber = GetFloat(); 

        // This truncates toward zero. NaN becomes 0, and negative inputs stay negative in the
        // long.
        UIntNumber = (long)FloatNumber;

        AddressLengthAnalysis(RunEpromAdr + 4); 
        SetUnSigTarget(UIntNumber); 

        RunEpromAdr = GetEpromAddress(RunEpromAdr + 7);
        return;
    }

    static void StrVal()
    {

        String TempString;


        short i;
 

        // The source string address is the operand at +6. The format selector is at +1 and the
        // target is at +9.
        AddressLengthAnalysis(RunEpromAdr + 6); 

        try
        {
            // When TempConstant is not 0xFF, no target is written, but the 12-byte jump still
            // happens.
            if (TempConstant == (byte)0xFF) 
            {
                TempString = "";
                // Read up to 10 characters; a zero byte ends the string
                for (i = 0; i < 10; i++) 
                {
                    // A nonzero DataBlockNo reads from that data block. Zero reads from PlcIO.
                    if (DataBlockNo != 0) 
                    {
                        if (Helper.GetDbSigByte(DataBlockNo, RegStartByteAdr) != 0) 
                            TempString = TempString + String.valueOf((char)Helper.GetDbSigByte(DataBlockNo, RegStartByteAdr));
                        else
                            i = 11;
                    }
                    else 
                    {
                        // Setting i to 11 ends the loop at the terminating zero byte.
                        // RegStartByteAdr is still advanced once past that byte.
                        if (AlbeVik_2.PlcIO[RegStartByteAdr] != 0) 
                            TempString = TempString + String.valueOf((char)AlbeVik_2.PlcIO[RegStartByteAdr]);
                        else
                            i = 11;
                    }
                    RegStartByteAdr++;
                } 

                // An empty string, meaning the first byte is zero, writes 0 to the target.
                if (!"".equals(TempString)) 
                    switch ((int)GetUnSigValue(RunEpromAdr + 1)) 
                    {
                        case 1:
                            AddressLengthAnalysis(RunEpromAdr + 9); 
                            // Ten characters cannot overflow a long, but a value may still exceed
                            // what SetUnSigTarget stores.
                            SetUnSigTarget(Long.parseLong(TempString, 10)); 
                            break;
                        case 2:
                            AddressLengthAnalysis(RunEpromAdr + 9); 
                            // A value outside the int range throws and lands in the catch, which
                            // writes 0.
                            SetSigTarget(Integer.parseInt(TempString)); 
                            break;
                        case 3:
                            AddressLengthAnalysis(RunEpromAdr + 9); 
                            SetFloat(Float.parseFloat(TempString)); 
                            break;
                        case 4:
                            AddressLengthAnalysis(RunEpromAdr + 9); 
                            SetUnSigTarget(Long.parseLong(TempString, 16)); 
                            break;
                        case 5:
                            AddressLengthAnalysis(RunEpromAdr + 9); 
                            SetUnSigTarget(Long.parseLong(TempString, 16)); 
                            break;
                        default:
                            AddressLengthAnalysis(RunEpromAdr + 9); 
                            if ("true".equals(TempString) || "True".equals(TempString))
                                SetUnSigTarget(1);
                            else
                                SetUnSigTarget(0);
                            break;
                    }
                else
                {
                    AddressLengthAnalysis(RunEpromAdr + 9); 
                    SetUnSigTarget(0);
                }
            }
        }
        catch(Exception e)
        {
            // Any parse failure, such as "12a" for a decimal format, writes 0 to the target
            // instead of stopping the program.
            AddressLengthAnalysis(RunEpromAdr + 9); 
            SetUnSigTarget(0);
        }  
        RunEpromAdr = GetEpromAddress(RunEpromAdr + 12);
        return;
    }
}
