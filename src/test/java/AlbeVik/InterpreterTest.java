package AlbeVik;

import static AlbeVik.Plc.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;

/**
 * Small programs run through Network.Network() as the cyclic block. Each record ends with the
 * address of the next one; 0xFF ends the block. Inputs are read from PlcIO 0, outputs written to
 * PlcIO 1024.
 */
public class InterpreterTest
{
    /**
     * Each test starts from the cleared image and setup, with no error pending and the mode byte
     * at 2, the value the run tests wait for once the PLC runs.
     */
    @Before
    public void Clean() throws Exception
    {
        Plc.Clear();
        Network.ErrorClear();
        AlbeVik.PlcEprom[1] = 2;
    }

    /**
     * Reads the signed double word at Adr and takes its bits as an IEEE float, the way
     * Const(float) stores one.
     */
    static float Float(int Adr)
    {
        return Float.intBitsToFloat(Helper.GetPlcIOSigDWord(Adr));
    }

    @Test
    public void NotTurnsAFalseRungTrueAndTheNextContactEndsIt() throws Exception
    {
        // I0.0 -> NOT -> Q0.0 -> I0.1 -> Q0.1
        Put(100, 1, Bit(0, 0, 0), A(112), A(148), 1);
        // The contact record at 100 is 1 + 4 + 3 + 3 + 1 = 12 bytes, so its first address is the
        // record right after it (112) and its second is 148, past the rung.
        Put(112, 28, A(120), A(128), 1);
        Put(120, 3, Bit(0, 1024, 0), A(128));
        Put(128, 1, Bit(0, 0, 1), A(140), A(148), 1);
        Put(140, 3, Bit(0, 1024, 1), A(148));
        // I0.0 off and I0.1 on; Q0.1 is set beforehand, so the result 1 means Q0.0 was set and
        // Q0.1 was cleared although I0.1 is on.
        AlbeVik.PlcIO[0] = 2;
        AlbeVik.PlcIO[1024] = 2;
        Run(100);
        assertEquals(1, AlbeVik.PlcIO[1024]);
    }

    @Test
    public void SkippedDivFloatResetsTheOutputAfterIt() throws Exception
    {
        // I0.0 -> DIV 6.0 / 2.0 -> Q0.2
        Put(200, 1, Bit(0, 0, 0), A(212), A(237), 1);
        // 1 + 5 + 5 + 3 + 3 = 17 bytes, so the coil follows at 229.
        Put(212, 45, Const(6f), Const(2f), Var(4, 500), A(229));
        Put(229, 3, Bit(0, 1024, 2), A(237));
        // Q0.2 is set beforehand and I0.0 is off, so the DIV is skipped and the coil after it must
        // clear the bit.
        AlbeVik.PlcIO[1024] = 4;
        Run(200);
        assertEquals(0, AlbeVik.PlcIO[1024]);
    }

    @Test
    public void FileInstructionsStepToTheirNextRecord() throws Exception
    {
        // Opcode, 13 operand bytes and a 3-byte next address make 17 bytes per record; 8 in PlcIO
        // 1024 is Q0.3, so the coil after both records ran.
        Put(300, 153, new int[13], A(317));
        Put(317, 154, new int[13], A(334));
        Put(334, 3, Bit(0, 1024, 3), A(342));
        Run(300);
        assertEquals(8, AlbeVik.PlcIO[1024]);
    }

    @Test
    public void FunctionBlockConstantsReachValStrAndUnsignedCompare() throws Exception
    {
        // Function block 0 at 1000: one double word parameter.
        Put(AlbeVik.PlcSetupEprom, 1300, A(1000));
        Put(1000, 1, 3, 0);
        // parameter 0 == -2 (signed): either way on to 1019
        Put(1003, 14, new int[] {0, 0x10, 0}, Const(0xFFFFFFFE), A(1019), A(1019), 1);
        // ValStr: PlcIO 400 as unsigned text to PlcIO 300
        Put(1019, 135, Const(1), Var(1, 400), Var(1, 300), A(1034));
        // parameter 0 > 1 (unsigned) -> Q0.4
        Put(1034, 12, new int[] {0, 0x10, 0}, Const(1), A(1050), A(1058), 1);
        Put(1050, 3, Bit(0, 1024, 4), A(1058));
        // The call with the constant FF FF FF FE.
        Put(900, 55, 0, 5, new int[] {4, 0xFF, 0xFF, 0xFF, 0xFE}, A(911));
        AlbeVik.PlcIO[400] = 42;
        // Set beforehand so that the 0 asserted after '4' '2' shows that the text end was written.
        AlbeVik.PlcIO[302] = 7;
        Run(900);
        assertArrayEquals(new byte[] {'4', '2', 0}, Arrays.copyOfRange(AlbeVik.PlcIO, 300, 303));
        // 16 is Q0.4: 0xFFFFFFFE read as unsigned is above 1, while as signed it would be -2 and
        // the coil would stay off.
        assertEquals(16, AlbeVik.PlcIO[1024]);
    }

    @Test
    public void MissingDataBlockIsReportedAsTheOtherReaders() throws Exception
    {
        // ADD of a float in data block 5, which does not exist
        Put(1200, 42, new int[] {5, 0x60, 0}, Const(1f), Var(4, 500), A(1215));
        Run(1200);
        // The error record at PlcEprom 20 must hold the same bytes the other readers write for a
        // missing data block.
        assertArrayEquals(new byte[] {1, 2, 4, 4}, Arrays.copyOfRange(AlbeVik.PlcEprom, 20, 24));
    }

    @Test
    public void ExptRaisesToAPower() throws Exception
    {
        // 2 raised to 3 is 8 exactly in float, so the compare needs no tolerance.
        Put(1400, 98, Const(2f), Const(3f), Var(4, 500), A(1417));
        Run(1400);
        assertEquals(8f, Float(500), 0f);
    }

    @Test
    public void PidStartsWithoutADerivativeKick() throws Exception
    {
        // set point 5, actual PlcIO 600, Kp 0, Ki 0, Kd 1, period 100, output PlcIO 604, enable
        // PlcIO 608.0, output limits 0..100
        Put(1500, 102, 0, Const(5f), Var(4, 600), Const(0f), Const(0f), Const(1f), Const(100), Var(4, 604),
                Bit(0, 608, 0), Const(0f), Const(100f), A(1550));
        // The actual value equals the set point of 5 and the output is preset to 5.
        Helper.SetPlcIOSigDWord(600, Float.floatToIntBits(5f));
        Helper.SetPlcIOSigDWord(604, Float.floatToIntBits(5f));
        // A scan with the enable bit clear comes first, then the first enabled scan.
        Run(1500);
        AlbeVik.PlcIO[608] = 1;
        Run(1500);
        // With Kp and Ki 0, only the derivative term can move the output, so it must stay at its
        // preset 5.
        assertEquals(5f, Float(604), 0f);
    }

    @Test
    public void ModuloByZeroGivesZero() throws Exception
    {
        Put(1600, 99, Const(7), Const(0), Var(1, 700), A(1617));
        Put(1617, 100, Const(-7), Const(0), Var(1, 701), A(1634));
        // Preset to 9 so that a 0 proves the result was written.
        AlbeVik.PlcIO[700] = 9;
        AlbeVik.PlcIO[701] = 9;
        Run(1600);
        assertEquals(0, AlbeVik.PlcIO[700]);
        assertEquals(0, AlbeVik.PlcIO[701]);
    }

    /**
     * PID_Step 1700: set point PlcIO 632, actual 600, Kp 1, period 0, position 620, enable 608.0,
     * min step 1000 ms, max 10000, limits up 609.0 and down 609.1, outputs up 610.0 and down 610.1,
     * move start 624, next decision 628; the time of day H:M:S.Ms.
     */
    static void PidStep(int PidNo, int H, int M, int S, int Ms) throws Exception
    {
        Put(1700, 136, PidNo, 0, 0, Var(4, 632), Var(4, 600), Const(1f), Const(0f), Const(0f), Const(0), Var(4, 620),
                Bit(0, 608, 0), Const(1000), Const(10000), Bit(0, 611, 0), Bit(0, 611, 1), Bit(0, 609, 0), Bit(0, 609, 1),
                Bit(0, 610, 0), Bit(0, 610, 1), Var(4, 624), Var(4, 628), A(1780));
        AlbeVik.PlcIO[608] = 1;
        Put(AlbeVik.PlcEprom, 6, H, M, S);
        AlbeVik.MilliSecond = (short) Ms;
        Run(1700);
    }

    @Test
    public void PidStepMovesAwayFromTheLimitItStandsAt() throws Exception
    {
        // output 0 at the up limit: down
        AlbeVik.PlcIO[609] = 1;
        PidStep(1, 1, 0, 0, 0);
        assertEquals(2, AlbeVik.PlcIO[610]);
        // the next scan, still at the limit, holds that direction
        PidStep(1, 1, 0, 0, 1);
        assertEquals(2, AlbeVik.PlcIO[610]);
        // output 10000 at the down limit: up
        Helper.SetPlcIOSigDWord(628, 0);
        // Set point 10000 is the top of the 0..10000 range, with the position at 620 still 0.
        Helper.SetPlcIOSigDWord(632, Float.floatToIntBits(10000f));
        AlbeVik.PlcIO[609] = 2;
        PidStep(1, 1, 0, 0, 0);
        assertEquals(1, AlbeVik.PlcIO[610]);
        PidStep(1, 1, 0, 0, 1);
        assertEquals(1, AlbeVik.PlcIO[610]);
    }

    @Test
    public void PidStepDecidesAgainAfterMidnight() throws Exception
    {
        // output 0 at position 50: down, decided 100 ms before midnight
        Helper.SetPlcIOSigDWord(620, 50);
        // Set point 0 below position 50: down, decided at 23:59:59.900.
        PidStep(2, 23, 59, 59, 900);
        assertEquals(2, AlbeVik.PlcIO[610]);
        // 200 ms after the decision, inside the 1000 ms minimum step.
        PidStep(2, 0, 0, 0, 100);
        // at 0 and the min step over: stop
        PidStep(2, 0, 0, 1, 0);
        assertEquals(0, AlbeVik.PlcIO[610]);
    }
}
