package AlbeVik;

/**
 * Every operation shares these static fields as scratch state, so an instruction must read its
 * operands before a later AddressLengthAnalysis call reloads RegStartByteAdr, DataBlockNo,
 * RegByteLength and TempConstant. Each method finishes by moving RunEpromAdr to the next
 * instruction.
 */
public class Network
{

    static int RunEpromAdr;
    static int LastEprAddressBeforeNot;
    static int RegStartByteAdr;
    static short DataBlockNo;
    static byte RegByteLength;
    static byte TempConstant;
    static long UnSigVariable1;
    static long UnSigVariable2;

    static int SigVariable1;
    static int SigVariable2;
    static float FloatVariable1;
    static float FloatVariable2;

    /**
     * Writes the operand as decimal text into the target one byte per character, followed by a
     * 0x00 terminator. Operand type code 1, 4 and 5 read unsigned, 2 reads signed, 3 reads float,
     * and any other code writes "true" or "false". Nothing is written unless TempConstant is 0xFF.
     */
    static void ValStr()
    {
        String str;
        try
        {
            if (Network.TempConstant == (byte)0xFF)
            {
                switch ((int)Network.GetUnSigValue(Network.RunEpromAdr + 1))
                {
                    case 1:
                        Network.AddressLengthAnalysis(Network.RunEpromAdr + 6);
                        long UValue = Network.GetUnSigValueFromVar();
                        str = String.valueOf(UValue);
                        break;
                    case 2:
                        Network.AddressLengthAnalysis(Network.RunEpromAdr + 6);
                        int IValue = Network.GetSigValueFromVar();
                        str = String.valueOf(IValue);
                        break;
                    case 3:
                        Network.AddressLengthAnalysis(Network.RunEpromAdr + 6);
                        float FValue = Network.GetFloat();
                        str = String.valueOf(FValue);
                        break;
                    case 4:
                        Network.AddressLengthAnalysis(Network.RunEpromAdr + 6);
                        long hValue = Network.GetUnSigValueFromVar();
                        str = String.valueOf(hValue);
                        break;
                    case 5:
                        Network.AddressLengthAnalysis(Network.RunEpromAdr + 6);
                        long HValue = Network.GetUnSigValueFromVar();
                        str = String.valueOf(HValue);
                        break;
                    default:
                        Network.AddressLengthAnalysis(Network.RunEpromAdr + 6);
                        if (Network.GetSigValueFromVar() != 0)
                        {
                            str = "true";
                        }
                        else
                        {
                            str = "false";
                        }
                        break;
                }
                // The target is analysed only after the value has been read, because this call
                // replaces the source address held in the shared fields.
                Network.AddressLengthAnalysis(Network.RunEpromAdr + 9);
                // The length is forced to one byte so that each character takes one byte. For
                // example, -42 is written as the four bytes '-', '4', '2', 0x00.
                Network.RegByteLength = 1;
                for(int ifor = 0; ifor < str.length(); ifor++)
                {
                    char c = str.charAt(ifor);
                    Network.SetSigTarget(c);
                    Network.RegStartByteAdr++;
                }
                Network.SetSigTarget(0x00);
            }
        }
        catch (Exception e)
        {
            Network.AddressLengthAnalysis(Network.RunEpromAdr+9);
            if (Network.TempConstant == (byte)0xFF)
            {
                Network.SetUnSigTarget(0);
            }
        }
        // The instruction is 12 bytes long whether or not it wrote anything.
        Network.RunEpromAdr = Network.GetEpromAddress(Network.RunEpromAdr + 12);
    }

    /**
     * LastEprAddressBeforeNot takes its address from offset 1 only when byte 7 is 0x01, and from
     * offset 4 otherwise. Execution always continues at the address at offset 4.
     */
    static void NotFunc()
    {
        if (AlbeVik_2.PlcEprom[Network.RunEpromAdr + 7] != (byte)0x01) { Network.LastEprAddressBeforeNot = Network.GetEpromAddress(Network.RunEpromAdr + 4); }
        else { Network.LastEprAddressBeforeNot = Network.GetEpromAddress(Network.RunEpromAdr + 1); }
        Network.RunEpromAdr = Network.GetEpromAddress(Network.RunEpromAdr + 4);
    }

    /**
     * The duty value is a percentage clamped to 0..100, and the period has a floor of 100. The
     * output bit is set while PwmValue is below duty * period / 100. For example, 25% with a
     * period of 1000 gives 250.
     */
    static void PwmFunc()
    {
        AlbeVik_2.PwmActive[Helper.UByteToShort(AlbeVik_2.PlcEprom[Network.RunEpromAdr + 1])] = (byte)0x01;//change pwm No.
        float FloatNumber = Network.GetFloatValue(Network.RunEpromAdr + 2);
        // NaN passes both checks unchanged, and every later comparison with it is false, so the
        // output bit is cleared.
        if (FloatNumber > 100) { FloatNumber = 100; }
        if (FloatNumber < 0) { FloatNumber = 0; }
        AlbeVik_2.PwmSetPeriod[Helper.UByteToShort(AlbeVik_2.PlcEprom[Network.RunEpromAdr + 1])] = Network.GetUnSigValue(Network.RunEpromAdr + 7);
        if (AlbeVik_2.PwmSetPeriod[Helper.UByteToShort(AlbeVik_2.PlcEprom[Network.RunEpromAdr + 1])] < 100) { AlbeVik_2.PwmSetPeriod[Helper.UByteToShort(AlbeVik_2.PlcEprom[Network.RunEpromAdr + 1])] = 100; }
        FloatNumber *= (AlbeVik_2.PwmSetPeriod[Helper.UByteToShort(AlbeVik_2.PlcEprom[Network.RunEpromAdr + 1])] / 100f);
        if (AlbeVik_2.PwmValue[Helper.UByteToShort(AlbeVik_2.PlcEprom[Network.RunEpromAdr + 1])] < FloatNumber)
        {
            Network.RegAdrMake(Network.RunEpromAdr + 12);
            Network.SetBitValue(0x01);
        }
        else
        {
            Network.RegAdrMake(Network.RunEpromAdr + 12);
            Network.SetBitValue(0x00);
        }
        Network.RunEpromAdr = Network.GetEpromAddress(Network.RunEpromAdr + 16);
    }

    /**
     * Adds two unsigned operands and saturates the sum at the target width: 255 for length 1,
     * 65535 for length 2, and 4294967295 otherwise. Operands up to 32 bits fit in a long, so the
     * sum itself cannot wrap.
     */
    static void AddUInt()//add UDInt
    {
        Network.GetUnSigValueTwo();//GetValue
        Network.AddressLengthAnalysis(Network.RunEpromAdr + 9);//addressLengthAnalysis
        long Total = Network.UnSigVariable1 + Network.UnSigVariable2;
        switch (Network.RegByteLength)
        {
            case 1:
                if (Total > 255L)
                {
                    Total = 255L;
                }
                break;
            case 2:
                if (Total > 65535L)
                {
                    Total = 65535L;
                }
                break;
            default:
                if (Total > 4294967295L)
                {
                    Total = 4294967295L;
                }
                break;
        }
        Network.SetUnSigTarget(Total);
        Network.RunEpromAdr = Network.GetEpromAddress(Network.RunEpromAdr + 12);
    }

    /**
     * The result is floored at 0. Equal operands also give 0. This instruction is 14 bytes, not
     * 12, because the operands are read from offsets 1 and 6 and the target starts at 11.
     */
    static void SubUInt()//subtraction
    {
        Network.UnSigVariable1 = Network.GetUnSigValue(Network.RunEpromAdr + 1);
        Network.UnSigVariable2 = Network.GetUnSigValue(Network.RunEpromAdr + 6);
        long Total;
        if (Network.UnSigVariable1 > Network.UnSigVariable2) { Total = Network.UnSigVariable1 - Network.UnSigVariable2; }
        else { Total = 0; }
        Network.AddressLengthAnalysis(Network.RunEpromAdr + 11);
        Network.SetUnSigTarget(Total);
        Network.RunEpromAdr = Network.GetEpromAddress(Network.RunEpromAdr + 14);
    }

    /**
     * Saturating product at the target width.
     */
    static void MulUInt()//multiplication 
    {
        Network.GetUnSigValueTwo();
        Network.AddressLengthAnalysis(Network.RunEpromAdr + 9);
        long Total = Network.UnSigVariable1 * Network.UnSigVariable2;
        // A negative product means the long multiplication wrapped, so it is treated as the 32-bit
        // maximum before the width clamp.
        if (Total < 0) { Total = 4294967295L; }
        switch (Network.RegByteLength)
        {
            case 1:
                if (Total > 255L)
                {
                    Total = 255L;
                }
                break;
            case 2:
                if (Total > 65535L)
                {
                    Total = 65535L;
                }
                break;
            default:
                if (Total > 4294967295L)
                {
                    Total = 4294967295L;
                }
                break;
        }
        Network.SetUnSigTarget(Total);
        Network.RunEpromAdr = Network.GetEpromAddress(Network.RunEpromAdr + 12);
    }

    /**
     * A zero divisor gives a result of 0 instead of an ArithmeticException. Integer division
     * truncates, so 7 / 2 gives 3.
     */
    static void DivUInt()//division
    {
        long Total;
        if (Network.GetUnSigValue(Network.RunEpromAdr + 6) != 0) { Total = Network.GetUnSigValue(Network.RunEpromAdr + 1) / Network.GetUnSigValue(Network.RunEpromAdr + 6); }
        else { Total = 0; }
        Network.AddressLengthAnalysis(Network.RunEpromAdr + 11);
        Network.SetUnSigTarget(Total);
        Network.RunEpromAdr = Network.GetEpromAddress(Network.RunEpromAdr + 14);
    }

    /**
     * Adds the operand at offset 1 to the current target value and writes the saturated result
     * back to the same target. The target is analysed before it is read because its value is the
     * second addend.
     */
    static void IncUInt()//add (value of next number --> uint)
    {
        long Value = Network.GetUnSigValue(Network.RunEpromAdr + 1);
        Network.AddressLengthAnalysis(Network.RunEpromAdr + 6);
        Value += Network.GetUnSigValueFromVar();
        switch (Network.RegByteLength)
        {
            case 1:
                if (Value > 255L)
                {
                    Value = 255L;
                }
                break;
            case 2:
                if (Value > 65535L)
                {
                    Value = 65535L;
                }
                break;
            default:
                if (Value > 4294967295L)
                {
                    Value = 4294967295L;
                }
                break;
        }
        Network.SetUnSigTarget(Value);
        Network.RunEpromAdr = Network.GetEpromAddress(Network.RunEpromAdr + 9);
    }

    /**
     * Stores the target value minus the operand, floored at 0. No upper clamp is applied because
     * the result can only shrink.
     */
    static void DecUInt()//subtraction(value of next number --> uint)
    {
        long Value = Network.GetUnSigValue(Network.RunEpromAdr + 1);
        Network.AddressLengthAnalysis(Network.RunEpromAdr + 6);
        Value = Network.GetUnSigValueFromVar() - Value;
        if (Value < 0) { Value = 0; }
        Network.SetUnSigTarget(Value);
        Network.RunEpromAdr = Network.GetEpromAddress(Network.RunEpromAdr + 9);
    }

    /**
     * The limits are read from offsets 4 and 9, and the value comes from offset 1. The low limit
     * is tested first, so when low is greater than high the result is low. The result goes to
     * offset 14.
     */
    static void LimitUInt()//limits
    {
        long LowLimit = Network.GetUnSigValue(Network.RunEpromAdr + 4);
        long HighLimit = Network.GetUnSigValue(Network.RunEpromAdr + 9);
        Network.AddressLengthAnalysis(Network.RunEpromAdr + 1);
        long Value = Network.GetUnSigValueFromVar();
        if (Value < LowLimit) { Value = LowLimit; }
        else if (Value > HighLimit) { Value = HighLimit; }
        Network.AddressLengthAnalysis(Network.RunEpromAdr + 14);
        Network.SetUnSigTarget(Value);
        Network.RunEpromAdr = Network.GetEpromAddress(Network.RunEpromAdr + 17);
    }

    /**
     * Decodes packed BCD using one decimal digit per nibble, with Temp[3] as the lowest digit
     * pair. For example, for length 2 with Temp[2] = 0x12 and Temp[3] = 0x34 the result is 1234. A
     * nibble above 9 is not rejected, so 0x0A contributes 10 to the units digit.
     */
    static void BCD_I()//BCD->integer
    {
        Network.AddressLengthAnalysis(Network.RunEpromAdr + 1);
        Network.SigVariable1 = Network.GetSigValueFromVar();
        byte[] Temp;
        Temp=Helper.intToByteArray(Network.SigVariable1);
        long Value;
        switch (Network.RegByteLength)
        {
            case 1:
                Value = (Helper.UByteToShort(Temp[3])>>4) * 10;
                Value += Helper.UByteToShort(Temp[3])&0x0F;
                break;
            case 2:
                Value = (Helper.UByteToShort(Temp[2])>>4) * 1000;
                Value += (Helper.UByteToShort(Temp[2])&0x0F) * 100;
                Value += (Helper.UByteToShort(Temp[3])>>4) * 10;
                Value += Helper.UByteToShort(Temp[3])&0x0F;
                break;
            default:
                Value = (Helper.UByteToShort(Temp[0])>>4) * 10000000;
                Value += (Helper.UByteToShort(Temp[0])&0x0F) * 1000000;
                Value += (Helper.UByteToShort(Temp[1])>>4) * 100000;
                Value += (Helper.UByteToShort(Temp[1])&0x0F) * 10000;
                Value += (Helper.UByteToShort(Temp[2])>>4) * 1000;
                Value += (Helper.UByteToShort(Temp[2])&0x0F) * 100;
                Value += (Helper.UByteToShort(Temp[3])>>4) * 10;
                Value += Helper.UByteToShort(Temp[3])&0x0F;
                break;
        }
        // The source is read from offset 1 and the result is written to offset 4.
        Network.AddressLengthAnalysis(Network.RunEpromAdr + 4);
        Network.SetUnSigTarget(Value);
        Network.RunEpromAdr = Network.GetEpromAddress(Network.RunEpromAdr + 7);
    }

    /**
     * Packs an unsigned value into BCD, one decimal digit per nibble. For example, 1234 with
     * length 2 gives 0x1234. The highest group is not reduced, so 123 with length 1 becomes (12 <<
     * 4) + 3, which spills into the upper nibble.
     */
    static void I_BCD()//integer->BCD
    {
        Network.AddressLengthAnalysis(Network.RunEpromAdr + 1);
        Network.UnSigVariable1 = Network.GetUnSigValueFromVar(); 
        long Value;
        long Tmp,Tmp2;
        switch (Network.RegByteLength)
        {
            case 1:
                Value = (Network.UnSigVariable1 / 10) << 4;
                Value += Network.UnSigVariable1 % 10;
                break;
            case 2:
                Tmp = Network.UnSigVariable1 / 100;
                Tmp2 = (Tmp / 10) << 4;
                Tmp2 += Tmp % 10;
                Value = Tmp2 << 8;
                Tmp = Network.UnSigVariable1 % 100;
                Value += (Tmp / 10) << 4;
                Value += Tmp % 10;
                break;
            default:
                // The four digit pairs are the millions group, then 10^4, then 10^2, then the
                // units. For example, 12345678 gives 0x12345678.
                Tmp = Network.UnSigVariable1 / 1000000;
                Tmp2 = (Tmp / 10) << 4;
                Tmp2 += Tmp % 10;
                Value = Tmp2 << 24;
                Tmp = (Network.UnSigVariable1 % 1000000)/10000;
                Tmp2 = (Tmp / 10) << 4;
                Tmp2 += Tmp % 10;
                Value += Tmp2 << 16;
                Tmp = (Network.UnSigVariable1 % 10000)/100;
                Tmp2 = (Tmp / 10) << 4;
                Tmp2 += Tmp % 10;
                Value += Tmp2 << 8;
                Tmp = Network.UnSigVariable1 % 100;
                Value += (Tmp / 10) << 4;
                Value += Tmp % 10;
                break;
        }
        Network.AddressLengthAnalysis(Network.RunEpromAdr + 4);
        Network.SetUnSigTarget(Value);
        Network.RunEpromAdr = Network.GetEpromAddress(Network.RunEpromAdr + 7);
    }

    /**
     * Signed sum in long, saturated to the signed range of the target width: 8, 16 or 32 bits.
     */
    static void AddSInt()//add int
    {
        Network.GetSigValueTwo();
        Network.AddressLengthAnalysis(Network.RunEpromAdr + 9);
        long Total = (long)Network.SigVariable1 + (long)Network.SigVariable2;
        switch (Network.RegByteLength)
        {
            case 1:
                if (Total > 127L)
                {
                    Total = 127L;
                }
                if (Total < -128L)
                {
                    Total = -128L;
                }
                break;
            case 2:
                if (Total > 32767L)
                {
                    Total = 32767L;
                }
                if (Total < -32768L)
                {
                    Total = -32768L;
                }
                break;
            default:
                if (Total > 2147483647L)
                {
                    Total = 2147483647L;
                }
                if (Total < -2147483648L)
                {
                    Total = -2147483648L;
                }
                break;
        }
        Network.SetSigTarget((int)Total);
        Network.RunEpromAdr = Network.GetEpromAddress(Network.RunEpromAdr + 12);
    }

    /**
     * Signed difference in long, saturated like the other signed operations. The operands are at
     * offsets 1 and 6 and the target at 11, which makes a 14-byte instruction.
     */
    static void SubSInt()
    {
        long Total = (long)Network.GetSigValue(Network.RunEpromAdr + 1) - (long)Network.GetSigValue(Network.RunEpromAdr + 6);
        Network.AddressLengthAnalysis(Network.RunEpromAdr + 11);
        switch (Network.RegByteLength)
        {
            case 1:
                if (Total > 127L)
                {
                    Total = 127L;
                }
                if (Total < -128L)
                {
                    Total = -128L;
                }
                break;
            case 2:
                if (Total > 32767L)
                {
                    Total = 32767L;
                }
                if (Total < -32768L)
                {
                    Total = -32768L;
                }
                break;
            default:
                if (Total > 2147483647L)
                {
                    Total = 2147483647L;
                }
                if (Total < -2147483648L)
                {
                    Total = -2147483648L;
                }
                break;
        }
        Network.SetSigTarget((int)Total);
        Network.RunEpromAdr = Network.GetEpromAddress(Network.RunEpromAdr + 14);
    }

    /**
     * Product of two ints in long, which cannot overflow, then saturated to the target width.
     */
    static void MulSInt()
    {
        Network.GetSigValueTwo();
        Network.AddressLengthAnalysis(Network.RunEpromAdr + 9);
        long Total = (long)Network.SigVariable1 * (long)Network.SigVariable2;
        switch (Network.RegByteLength)
        {
            case 1:
                if (Total > 127L)
                {
                    Total = 127L;
                }
                if (Total < -128L)
                {
                    Total = -128L;
                }
                break;
            case 2:
                if (Total > 32767L)
                {
                    Total = 32767L;
                }
                if (Total < -32768L)
                {
                    Total = -32768L;
                }
                break;
            default:
                if (Total > 2147483647L)
                {
                    Total = 2147483647L;
                }
                if (Total < -2147483648L)
                {
                    Total = -2147483648L;
                }
                break;
        }
        Network.SetSigTarget((int)Total);
        Network.RunEpromAdr = Network.GetEpromAddress(Network.RunEpromAdr + 12);
    }

    /**
     * A zero divisor gives 0. The quotient truncates toward zero, so -7 / 2 gives -3.
     */
    static void DivSInt()//division
    {
        long Total;
        if (Network.GetSigValue(Network.RunEpromAdr + 6) != 0) { Total = (long)Network.GetSigValue(Network.RunEpromAdr + 1) / (long)Network.GetSigValue(Network.RunEpromAdr + 6); }
        else { Total = 0; }
        Network.AddressLengthAnalysis(Network.RunEpromAdr + 11);
        Network.SetSigTarget((int)Total);
        Network.RunEpromAdr = Network.GetEpromAddress(Network.RunEpromAdr + 14);
    }

    /**
     * Adds the operand to the current signed target value in place, with saturation.
     */
    static void IncSInt()//add (value of next number --> int)
    {
        long Value = (long)Network.GetSigValue(Network.RunEpromAdr + 1);
        Network.AddressLengthAnalysis(Network.RunEpromAdr + 6);
        Value += Network.GetSigValueFromVar();
        switch (Network.RegByteLength)
        {
            case 1:
                if (Value > 127L)
                {
                    Value = 127L;
                }
                if (Value < -128L)
                {
                    Value = -128L;
                }
                break;
            case 2:
                if (Value > 32767L)
                {
                    Value = 32767L;
                }
                if (Value < -32768L)
                {
                    Value = -32768L;
                }
                break;
            default:
                if (Value > 2147483647L)
                {
                    Value = 2147483647L;
                }
                if (Value < -2147483648L)
                {
                    Value = -2147483648L;
                }
                break;
        }
        Network.SetSigTarget((int)Value);
        Network.RunEpromAdr = Network.GetEpromAddress(Network.RunEpromAdr + 9);
    }

    /**
     * Stores the target value minus the operand in place, saturated to the signed range of the
     * target width.
     */
    static void DecSInt()//subtraction(value of next number --> int)
    {
        long Value = (long)Network.GetSigValue(Network.RunEpromAdr + 1);
        Network.AddressLengthAnalysis(Network.RunEpromAdr + 6);
        Value = Network.GetSigValueFromVar() - Value;
        switch (Network.RegByteLength)
        {
            case 1:
                if (Value > 127L)
                {
                    Value = 127L;
                }
                if (Value < -128L)
                {
                    Value = -128L;
                }
                break;
            case 2:
                if (Value > 32767L)
                {
                    Value = 32767L;
                }
                if (Value < -32768L)
                {
                    Value = -32768L;
                }
                break;
            default:
                if (Value > 2147483647L)
                {
                    Value = 2147483647L;
                }
                if (Value < -2147483648L)
                {
                    Value = -2147483648L;
                }
                break;
        }
        Network.SetSigTarget((int)Value);
        Network.RunEpromAdr = Network.GetEpromAddress(Network.RunEpromAdr + 9);
    }

    /**
     * Same layout and ordering as LimitUInt, using signed comparison. When low is greater than
     * high the result is low.
     */
    static void LimitInt()//limits
    {
        long LowLimit = (long)Network.GetSigValue(Network.RunEpromAdr + 4);
        long HighLimit = (long)Network.GetSigValue(Network.RunEpromAdr + 9);
        Network.AddressLengthAnalysis(Network.RunEpromAdr + 1);
        long Value = Network.GetSigValueFromVar();
        if (Value < LowLimit) { Value = LowLimit; }
        else if (Value > HighLimit) { Value = HighLimit; }
        Network.AddressLengthAnalysis(Network.RunEpromAdr + 14);
        Network.SetSigTarget((int)Value);
        Network.RunEpromAdr = Network.GetEpromAddress(Network.RunEpromAdr + 17);
    }

    /**
     * Float results are not clamped, so overflow gives infinity.
     */
    static void AddFloat()
    {
        Network.GetFloatValueTwo();
        Network.AddressLengthAnalysis(Network.RunEpromAdr + 9);
        float Total = Network.FloatVariable1 + Network.FloatVariable2;
        Network.SetFloat(Total);
        Network.RunEpromAdr = Network.GetEpromAddress(Network.RunEpromAdr + 12);
    }

    static void SubFloat()
    {
        float Total = Network.GetFloatValue(Network.RunEpromAdr + 1) - Network.GetFloatValue(Network.RunEpromAdr + 6);
        Network.AddressLengthAnalysis(Network.RunEpromAdr + 11);
        Network.SetFloat(Total);
        Network.RunEpromAdr = Network.GetEpromAddress(Network.RunEpromAdr + 14);
    }

    static void MulFloat()
    {
        Network.GetFloatValueTwo();
        Network.AddressLengthAnalysis(Network.RunEpromAdr + 9);
        float Total =  Network.FloatVariable1 * Network.FloatVariable2;
        Network.SetFloat(Total);
        Network.RunEpromAdr = Network.GetEpromAddress(Network.RunEpromAdr + 12);
    }

    /**
     * Only an exact zero divisor is caught and gives 0. A very small divisor can still produce
     * infinity.
     */
    static void DivFloat()
    {
        float Total;
        if (Network.GetFloatValue(Network.RunEpromAdr + 6) != 0) { Total = Network.GetFloatValue(Network.RunEpromAdr + 1) / Network.GetFloatValue(Network.RunEpromAdr + 6); }
        else { Total = 0; }
        Network.AddressLengthAnalysis(Network.RunEpromAdr + 11);
        Network.SetFloat(Total);
        Network.RunEpromAdr = Network.GetEpromAddress(Network.RunEpromAdr + 14);
    }

    /**
     * When the value is NaN both comparisons are false and NaN is stored unchanged.
     */
    static void LimitFloat()
    {
        float LowLimit = Network.GetFloatValue(Network.RunEpromAdr + 4);
        float HighLimit = Network.GetFloatValue(Network.RunEpromAdr + 9);
        Network.AddressLengthAnalysis(Network.RunEpromAdr + 1);
        float Value = Network.GetFloat();
        if (Value < LowLimit) { Value = LowLimit; }
        else if (Value > HighLimit) { Value = HighLimit; }
        Network.AddressLengthAnalysis(Network.RunEpromAdr + 14);
        Network.SetFloat(Value);
        Network.RunEpromAdr = Network.GetEpromAddress(Network.RunEpromAdr + 17);
    }

    /**
     * Copies the operand at offset 1 to the target at offset 6 through the signed setter.
     */
    static void MoveBWD()
    {
        int ReadValue = (int)Network.GetSigValue(Network.RunEpromAdr + 1);
        Network.AddressLengthAnalysis(Network.RunEpromAdr + 6);
        Network.SetSigTarget(ReadValue);
        Network.RunEpromAdr = Network.GetEpromAddress(Network.RunEpromAdr + 9);
    }

    /**
     * Copies a count of elements from the source at offset 1 to the target at offset 9, byte by
     * byte. The count comes from offset 4 and is converted to bytes: times 2 for length 2 and
     * times 4 for length 3. The byte total is capped at 1024, so for example 300 elements of
     * length 3 become 1024 bytes, not 1200.
     */
    static void MoveBlk()
    {
        long ReadValue = Network.GetUnSigValue(Network.RunEpromAdr + 4);
        if (ReadValue != 0)
        {
            Network.AddressLengthAnalysis(Network.RunEpromAdr + 1);
            if (Network.TempConstant == (byte)0xFF)
            {
                if (ReadValue > 1024L) { ReadValue = 1024L; }
                if (Network.RegByteLength == 2)
                {
                    ReadValue = ReadValue * 2;
                }
                else if (Network.RegByteLength == 3)
                {
                    ReadValue = ReadValue * 4;
                }
                if (ReadValue > 1024L) { ReadValue = 1024L; }
                // The source location is saved here because analysing the target next overwrites
                // these shared fields.
                int RegStartByteAdrSource = Network.RegStartByteAdr;
                short DataBlockNoSource = Network.DataBlockNo;
                Network.AddressLengthAnalysis(Network.RunEpromAdr + 9);
                if (Network.TempConstant == (byte)0xFF)
                {
                    Network.RegByteLength = 1;
                    if (DataBlockNoSource != 0)
                    {                
                        for(int ifor = 0; ifor < ReadValue; ifor++)
                        {
                            // Target bytes at address 3072 or above are skipped silently. The loop
                            // still runs the full count, and the source index keeps advancing.
                            if (Network.RegStartByteAdr < 3072)
                            {
                                Network.SetSigTarget(Helper.GetDbSigByte(DataBlockNoSource, RegStartByteAdrSource + ifor));
                                // Stops at the first error reported by a write, leaving
                                // RunEpromAdr unadvanced.
                                if(AlbeVik_2.PrgErr!=0)
                                {
                                    return;
                                }
                                Network.RegStartByteAdr += 1;
                            }
                        }
                    }
                    else
                    {                 
                        for(int ifor = 0; ifor < ReadValue; ifor++)
                        {
                            if (Network.RegStartByteAdr < 3072)
                            {
                                Network.SetSigTarget(AlbeVik_2.PlcIO[RegStartByteAdrSource + ifor]);
                                Network.RegStartByteAdr += 1;
                            }
                        }
                    }
                }
            }
        }
        Network.RunEpromAdr = Network.GetEpromAddress(Network.RunEpromAdr + 12);
    }

    /**
     * Writes the value from offset 1 into a count of consecutive target elements, with the count
     * taken from offset 6. Each cap limits the block to 1024 bytes: 1024 x 1, 512 x 2, or 256 x 4.
     */
    static void FillBlk()
    {
        long ReadValue = Network.GetUnSigValue(Network.RunEpromAdr + 6);
        if (ReadValue != 0)
        {
            long SetValue = Network.GetUnSigValue(Network.RunEpromAdr + 1);
            Network.AddressLengthAnalysis(Network.RunEpromAdr + 11);
            if (Network.TempConstant == (byte)0xFF)
            {
                byte Length;
                switch (Network.RegByteLength)
                {
                    case 1:
                        if (ReadValue > 1024L) { ReadValue = 1024L; }
                        Length = 1;
                        break;
                    case 2:
                        if (ReadValue > 512L) { ReadValue = 512L; }
                        Length=2;
                        break;
                    default:
                        if (ReadValue > 256L) { ReadValue = 256L; }
                        Length = 4;
                        break;
                }
                for (int ifor = 0; ifor < ReadValue; ifor++)
                {
                    // Elements starting at or beyond 3072 are skipped. An element that starts just
                    // below 3072 can still extend past it.
                    if (Network.RegStartByteAdr < 3072)
                    {
                        Network.SetUnSigTarget(SetValue);
                        // Returns on the first write error without moving to the next instruction.
                        if(AlbeVik_2.PrgErr!=0)
                        {
                            return;
                        }
                        Network.RegStartByteAdr += Length;
                    }
                }
            }
        }
        Network.RunEpromAdr = Network.GetEpromAddress(Network.RunEpromAdr + 14);
    }

}
