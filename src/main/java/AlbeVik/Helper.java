/*
 * Provides static helpers that the PLC runtime runs against the shared arrays and flags of
 * AlbeVik: byte conversions, LED states chosen from the CPU mode byte, a timestamped diagnostic
 * log, a watchdog handler, and typed big-endian reads and writes into data blocks and the IO
 * image. The data-block accessors look up a 5-byte directory entry in PlcSetupEprom to find a
 * block's start and length in PlcEprom. They then reject a missing block or an out-of-range offset
 * by logging through Diagnostic and returning 0 or writing nothing. Diagnostic is the shared error
 * path: it refreshes the LEDs, shifts older records down, stamps the new one and may set PrgErr.
 */
package AlbeVik;

import java.util.Calendar;

/**
 * Helper class for small PLC operations
 */
public class Helper {
    /**
     * Masking with 0xff undoes Java's sign extension, so byte -1 becomes 255 and byte -128 becomes
     * 128.
     */
    static short UByteToShort(byte b) {
        return (short)(b & 0xff);
    }
    static int UShortToInt(byte w) {
        return (w & 0xffff);
    }
    static long UIntToLong(byte w) {
        return (w & 0xffffffffL);
    }
    /**
     * Splits the value most significant byte first, so 0x12345678 gives {0x12, 0x34, 0x56, 0x78}.
     */
    static byte[] intToByteArray(int Value) {
        byte[] ChangeIntToByte = new byte[4];
        ChangeIntToByte[0] = (byte) (Value >>> 24);
        ChangeIntToByte[1] = (byte) (Value >>> 16);
        ChangeIntToByte[2] = (byte) (Value >>> 8);
        ChangeIntToByte[3] = (byte) (Value);
        return ChangeIntToByte;
    }

/**
 * Reads the mode byte PlcEprom[1] and sets both LEDs for it. A null LED reference is skipped, so a
 * missing LED output does not stop the other one from being set.
 */
static void LedControl() {
    // ON/OFF State of LEDs when Mode of CPU changed
    switch(AlbeVik.PlcEprom[1]){
        case 3: //Debug
            //red on, green on
            if (Hardware.StopLed != null){
                Hardware.StopLed.high();
            }
            if (Hardware.RunLed != null){
                Hardware.RunLed.high();
            }
            break;
        case 2:
            //red off, green on
            if (Hardware.StopLed != null){
                Hardware.StopLed.low();
            }
            if (Hardware.RunLed != null){
                Hardware.RunLed.high();
            }
            break;
        case 1:
            //red on, green on
            if (Hardware.StopLed != null){
                Hardware.StopLed.high();
            }
            if (Hardware.RunLed != null){
                Hardware.RunLed.high();
            }
            break;
        default: //Unknown
            //red on, green off
            if (Hardware.StopLed != null){
                Hardware.StopLed.high();
            }
            if (Hardware.RunLed != null){
                Hardware.RunLed.low();
            }
            break;
    }
}

/**
 * Records a diagnostic as a 10-byte record at PlcEprom[20..29], keeping up to 31 older records
 * behind it in 30..339, so 32 records fit in all. Every argument is truncated to its low 8 bits
 * when stored.
 */
static void Diagnostic(int MessageNo, int Prm1, int Prm2, int Prm3) {
    int ifor,kfor,Day,Year,TotalDay;
    long TotalMiliSec;
    // LedControl runs before the record is written, so the LEDs show the mode that is current when
    // the message is logged.
    LedControl();
    /* Error messages Storing in PLC EPROM */
    /*
    20     : Message No of the most recent diagnostic message
    21-23  : Message parameters
    24-25  : Days since Jan 1990 (Word)
    26-29  : Time since Midnight in miliseconds (Dword)
    30-339 : Areas of storing earlier messages
    */
    /* shift ( 30 - 40 ===> 40 - 50 ), (40 - 50 ===> 50 - 60) ,... )*/
    for (ifor=330;ifor>=30;ifor -= 10) {
      // The loop runs from the highest block down so that every block is copied before the block
      // below it overwrites it. The last pass, at ifor 30, moves the previous newest record from
      // 20..29 into 30..39, and the record at 330..339 is dropped.
      for (kfor=0 ; kfor<10 ; kfor++) AlbeVik.PlcEprom[ifor+kfor] = AlbeVik.PlcEprom[ifor - 10 +kfor];
    }
    AlbeVik.PlcEprom[20] = (byte) MessageNo;
    AlbeVik.PlcEprom[21] = (byte) Prm1;
    AlbeVik.PlcEprom[22] = (byte) Prm2;
    AlbeVik.PlcEprom[23] = (byte) Prm3;
    // Read Computer Time /Date
    Calendar cal = Calendar.getInstance();
    Day = cal.get(Calendar.DAY_OF_YEAR);
    Year = (cal.get(Calendar.YEAR) - 1990);
    // This counts days as 365 per year, then adds a leap-day correction using integer Year/4. For
    // example, in 2000 Year is 10, giving Day+3650+1. Then LeapCycles=2.5, and 2.5-2 is below
    // 0.75, so one day is taken off again, giving Day+3650.
    TotalDay = Day + Year*365;
    // Comes after the 365-day base and before the fractional test, which the comment above traces
    // for the year 2000.
    TotalDay += (Year/4 - 1);
    float LeapCycles= (Year/4.0F);
    if ((LeapCycles - (Year/4)) < 0.75){
        TotalDay-- ;
    }
    // Only the low 16 bits of the day count are kept, stored high byte first.
    AlbeVik.PlcEprom[24] = (byte) (TotalDay >>> 8);  // Days since Jan 1 1990
    AlbeVik.PlcEprom[25] = (byte) (TotalDay);
    // The largest possible value is 86,399,999 ms, just under one day, so the sum fits in the four
    // bytes written below in big-endian order.
    TotalMiliSec = cal.get(Calendar.HOUR_OF_DAY) * 60* 60*1000;
    TotalMiliSec += (cal.get(Calendar.MINUTE) * 60*1000);
    TotalMiliSec += cal.get(Calendar.SECOND)*1000 ;
    TotalMiliSec += cal.get(Calendar.MILLISECOND);
    AlbeVik.PlcEprom[26] = (byte) (TotalMiliSec >>> 24);
    AlbeVik.PlcEprom[27] = (byte) (TotalMiliSec >>> 16);
    AlbeVik.PlcEprom[28] = (byte) (TotalMiliSec >>> 8);
    AlbeVik.PlcEprom[29] = (byte) (TotalMiliSec);
    /* These messages do not set the program error flag */
    switch(MessageNo) {
        case 12: return;
        case 13: return;
        case 7: return;
        default: AlbeVik.PrgErr = 1;
    }
}

/**
 * Runs when a scan cycle overruns. It records the cycle time, logs message 9 with the block that
 * was last running, then picks the next mode.
 */
static void WatchDogInterrupt() {
    // The overrun value becomes the stored maximum cycle time, and only its low 16 bits are
    // written to PlcEprom[14..15].
    AlbeVik.CycMax = AlbeVik.WatchDogAct;
    AlbeVik.PlcEprom[14] = (byte) (AlbeVik.CycMax >>> 8); //  Higher byte of Max Scan Cycle Time
    AlbeVik.PlcEprom[15] = (byte) (AlbeVik.CycMax); //  Lower  byte of Max Scan Cycle Time
    // The message is logged before the mode byte changes, so LedControl inside Diagnostic still
    // shows the mode in which the overrun happened.
    Diagnostic(9,AlbeVik.LastBlockType, AlbeVik.LastBlockNumber , AlbeVik.PlcSetupEprom[3927]); // Max Cycle time Elapse Fault, //3927=WatchDogRestart
    // A first overrun moves the CPU into Debug (3). A second overrun while already in Debug drops
    // it to Stop (0), so two overruns in a row stop the PLC.
    if (AlbeVik.PlcEprom[1] == 3){
        AlbeVik.PlcEprom[1] = 0;  // Change the PLC to Stop state
    }
    else {
        AlbeVik.PlcEprom[1] = 3; // Enter Debug State
        AlbeVik.WatchDogCancel = true;
    }
    // Clearing the counter lets the next cycle be timed from zero.
    AlbeVik.WatchDogAct = 0;
    if (AlbeVik.PlcSetupEprom[3927] == 1) AlbeVik.Restart = 10;//3927=WatchDogRestart// What Plc does if faced with Cycle time interrupt  ( Restart or Leave)
}

/**
 * The directory entry for DbNo begins at PlcSetupEprom[DbNo*5 + 2575]. Bytes 0 to 2 hold the
 * block's start in PlcEprom, big-endian. Bytes 3 and 4 hold its length in bytes. For DbNo 3 the
 * entry is bytes 2590..2594.
 */
static short GetDbUnSigByte(int DbNo,int StartAdr) {
    /*  ( 0 ~ 255 ) Can be used as Bool too*/
    int i, Adr;
    i = (DbNo*5) + 2575;
    Adr =  (UByteToShort(AlbeVik.PlcSetupEprom[i]) << 16 | UByteToShort(AlbeVik.PlcSetupEprom[i+1]) << 8 | UByteToShort(AlbeVik.PlcSetupEprom[i+2]));
    // A first directory byte of 255 marks the block as absent. A diagnostic is logged and 0 is
    // returned, so a caller cannot tell this case from a stored 0.
    if (AlbeVik.PlcSetupEprom[i] == (byte) 255) {
        Diagnostic(AlbeVik.LastBlockType,AlbeVik.LastBlockNumber,4,DbNo-1);
        return 0;
    }
    i = UByteToShort(AlbeVik.PlcSetupEprom[i+3]) << 8 | UByteToShort(AlbeVik.PlcSetupEprom[i+4]);
    // The read must end inside the block. A 1-byte read at offset StartAdr needs a length of at
    // least StartAdr+1, so with a length of 10, offsets 0 to 9 pass and 10 fails.
    if (i < (StartAdr+1)) {
        Diagnostic(8, AlbeVik.LastBlockType,AlbeVik.LastBlockNumber,DbNo-1);
        return 0;
    }
    return UByteToShort(AlbeVik.PlcEprom[Adr + StartAdr]) ;
}
/**
 * Uses the same directory lookup and checks as GetDbUnSigByte, but returns the stored byte without
 * masking, so 0xFF reads as -1.
 */
static byte GetDbSigByte(int DbNo,int StartAdr) {
    /*  ( -128 ~ 127 ) Can be used as ASCII character too*/
    int i,Adr;
    i = (DbNo*5) + 2575;
    Adr = (UByteToShort(AlbeVik.PlcSetupEprom[i]) << 16 | UByteToShort(AlbeVik.PlcSetupEprom[i+1]) << 8 | UByteToShort(AlbeVik.PlcSetupEprom[i+2]));
    if (AlbeVik.PlcSetupEprom[i] == (byte) 255) {
        Diagnostic(AlbeVik.LastBlockType,AlbeVik.LastBlockNumber,4,DbNo-1);
        return 0;
    }
    i = UByteToShort(AlbeVik.PlcSetupEprom[i+3]) << 8 | UByteToShort(AlbeVik.PlcSetupEprom[i+4]);
    if (i < (StartAdr+1) ) {
        Diagnostic(8,AlbeVik.LastBlockType,AlbeVik.LastBlockNumber,DbNo-1);
        return 0;
    }
    return AlbeVik.PlcEprom[Adr + StartAdr] ;
}
/**
 * Needs two bytes inside the block. With a length of 10, StartAdr 8 passes (10 is not below 10)
 * and StartAdr 9 fails (10 is below 11).
 */
static int GetDbUnSigWord(int DbNo,int StartAdr) {
    /*  ( 0 ~ 65535 ) Can be used as Char& 2Bool too*/
    int i,Adr;
    i = (DbNo*5) + 2575;
    Adr = (UByteToShort(AlbeVik.PlcSetupEprom[i]) << 16 | UByteToShort(AlbeVik.PlcSetupEprom[i+1]) << 8 | UByteToShort(AlbeVik.PlcSetupEprom[i+2]));
    if (AlbeVik.PlcSetupEprom[i] == (byte) 255) {
        Diagnostic(AlbeVik.LastBlockType,AlbeVik.LastBlockNumber,4,DbNo-1);
        return 0;
    }
    i = UByteToShort(AlbeVik.PlcSetupEprom[i+3]) << 8 | UByteToShort(AlbeVik.PlcSetupEprom[i+4]);
    if (i < (StartAdr+2) ) {
        Diagnostic(8,AlbeVik.LastBlockType,AlbeVik.LastBlockNumber,DbNo-1);
        return 0;
    }
    // The first byte is the high byte, so bytes 0x01, 0x02 give 258.
    return ( UByteToShort(AlbeVik.PlcEprom[Adr + StartAdr])<<8 |  UByteToShort(AlbeVik.PlcEprom[Adr + StartAdr+1]));
}
static short GetDbSigWord(int DbNo,int StartAdr) {
    int i,Adr;
    i = (DbNo*5) + 2575;
    Adr = (UByteToShort(AlbeVik.PlcSetupEprom[i]) << 16 | UByteToShort(AlbeVik.PlcSetupEprom[i+1]) << 8 | UByteToShort(AlbeVik.PlcSetupEprom[i+2]));
    if (AlbeVik.PlcSetupEprom[i] == (byte) 255) {
        Diagnostic(AlbeVik.LastBlockType,AlbeVik.LastBlockNumber,4,DbNo-1);
        return 0;
    }
    i = UByteToShort(AlbeVik.PlcSetupEprom[i+3]) << 8 | UByteToShort(AlbeVik.PlcSetupEprom[i+4]);
    if (i < (StartAdr+2)) {
        Diagnostic(8,AlbeVik.LastBlockType,AlbeVik.LastBlockNumber,DbNo-1);
        return 0;
    }
    // The cast to short sign-extends the 16-bit value, so bytes 0xFF, 0xFE give -2 rather than
    // 65534.
    return (short) (UByteToShort(AlbeVik.PlcEprom[Adr + StartAdr])<<8 |  UByteToShort(AlbeVik.PlcEprom[Adr + StartAdr+1]));
}
static long GetDbUnSigDWord(int DbNo,int StartAdr) {
    int i;
    int  Adr ;
    i = (DbNo*5) + 2575;
    Adr = (UByteToShort(AlbeVik.PlcSetupEprom[i]) << 16 | UByteToShort(AlbeVik.PlcSetupEprom[i+1]) << 8 | UByteToShort(AlbeVik.PlcSetupEprom[i+2]));
    if (AlbeVik.PlcSetupEprom[i] == (byte) 255) {
        Diagnostic(AlbeVik.LastBlockType,AlbeVik.LastBlockNumber,4,DbNo-1);
        return 0;
    }
    i = UByteToShort(AlbeVik.PlcSetupEprom[i+3]) << 8 | UByteToShort(AlbeVik.PlcSetupEprom[i+4]);
    // A 4-byte read needs the length to be at least StartAdr+4.
    if (i < (StartAdr+4) ) {
        Diagnostic(8,AlbeVik.LastBlockType,AlbeVik.LastBlockNumber,DbNo-1);
        return 0;
    }
    // The cast to long binds to the first byte before the shift, so a high byte of 0xFF gives
    // 4278190080 instead of a negative int.
    return (long) UByteToShort(AlbeVik.PlcEprom[Adr + StartAdr])   << 24 |
                  UByteToShort(AlbeVik.PlcEprom[Adr + StartAdr+1]) << 16 |
                  UByteToShort(AlbeVik.PlcEprom[Adr + StartAdr+2]) << 8  |
                  UByteToShort(AlbeVik.PlcEprom[Adr + StartAdr+3]);
}

static int GetDbSigDWord(int DbNo,int StartAdr) {
    int i, Adr;
    i = (DbNo*5) + 2575;
    Adr = (UByteToShort(AlbeVik.PlcSetupEprom[i]) << 16 | UByteToShort(AlbeVik.PlcSetupEprom[i+1]) << 8 | UByteToShort(AlbeVik.PlcSetupEprom[i+2]));
    if (AlbeVik.PlcSetupEprom[i] == (byte) 255) {
        Diagnostic(AlbeVik.LastBlockType,AlbeVik.LastBlockNumber,4,DbNo-1);
        return 0;
    }
    i = UByteToShort(AlbeVik.PlcSetupEprom[i+3]) << 8 | UByteToShort(AlbeVik.PlcSetupEprom[i+4]);
    if (i < (StartAdr+4) ) {
        Diagnostic(8,AlbeVik.LastBlockType,AlbeVik.LastBlockNumber,DbNo-1);
        return 0;
    }

    // Shifting the high byte into bit 31 of an int makes the result signed: bytes 0x80, 0, 0, 0
    // give -2147483648.
    return (  UByteToShort(AlbeVik.PlcEprom[Adr + StartAdr])   << 24    |
                    UByteToShort(AlbeVik.PlcEprom[Adr + StartAdr+1]) << 16    |
                    UByteToShort(AlbeVik.PlcEprom[Adr + StartAdr+2]) << 8     |
                    UByteToShort(AlbeVik.PlcEprom[Adr + StartAdr+3]) );
}

/**
 * Sets bit BitNo of one byte in the block when Value is 1, and clears it for any other value.
 * BitNo is expected in 0..7.
 */
static void SetDbBit(int DbNo, int StartAdr, byte BitNo, byte Value) {
    int i,Adr;
    i = (DbNo*5) + 2575;
    Adr = (UByteToShort(AlbeVik.PlcSetupEprom[i]) << 16 | UByteToShort(AlbeVik.PlcSetupEprom[i+1]) << 8 | UByteToShort(AlbeVik.PlcSetupEprom[i+2]));
    if (AlbeVik.PlcSetupEprom[i] == (byte) 255) {
        Diagnostic(AlbeVik.LastBlockType,AlbeVik.LastBlockNumber,4,DbNo-1);
        return ;
    }
    i = UByteToShort(AlbeVik.PlcSetupEprom[i+3]) << 8 | UByteToShort(AlbeVik.PlcSetupEprom[i+4]);
    if (i < (StartAdr+1) ) {
        Diagnostic(8,AlbeVik.LastBlockType,AlbeVik.LastBlockNumber,DbNo-1);
        return ;
    }
    if (Value == 1)
        AlbeVik.PlcEprom[Adr +StartAdr] |= (1 << BitNo);
    else
        AlbeVik.PlcEprom[Adr +StartAdr] &=(0xff - (1 << BitNo));
}
static void SetDbUnSigByte(int DbNo, int StartAdr, short Value) {
    int i,Adr;
    i = (DbNo*5) + 2575;
    Adr = (UByteToShort(AlbeVik.PlcSetupEprom[i]) << 16 | UByteToShort(AlbeVik.PlcSetupEprom[i+1]) << 8 | UByteToShort(AlbeVik.PlcSetupEprom[i+2]));
    if (AlbeVik.PlcSetupEprom[i] == (byte) 255) {
        Diagnostic(AlbeVik.LastBlockType,AlbeVik.LastBlockNumber,4,DbNo-1);
        return ;
    }
    i = UByteToShort(AlbeVik.PlcSetupEprom[i+3]) << 8 | UByteToShort(AlbeVik.PlcSetupEprom[i+4]);
    if (i < (StartAdr+1) ) {
        Diagnostic(8,AlbeVik.LastBlockType,AlbeVik.LastBlockNumber,DbNo-1);
        return ;
    }
    // Only the low 8 bits of Value are kept, so 300 is stored as 44.
    AlbeVik.PlcEprom[Adr +StartAdr] = (byte) Value;
}
static void SetDbSigByte(int DbNo, int StartAdr, byte Value) {
    int i,Adr;
    i = (DbNo*5) + 2575;
    Adr = (UByteToShort(AlbeVik.PlcSetupEprom[i]) << 16 | UByteToShort(AlbeVik.PlcSetupEprom[i+1]) << 8 | UByteToShort(AlbeVik.PlcSetupEprom[i+2]));
    if (AlbeVik.PlcSetupEprom[i] == (byte) 255) {
        Diagnostic(AlbeVik.LastBlockType,AlbeVik.LastBlockNumber,4,DbNo-1);
        return ;
    }
    i = UByteToShort(AlbeVik.PlcSetupEprom[i+3]) << 8 | UByteToShort(AlbeVik.PlcSetupEprom[i+4]);
    if (i < (StartAdr+1) ) {
        Diagnostic(8,AlbeVik.LastBlockType,AlbeVik.LastBlockNumber,DbNo-1);
        return ;
    }
    // Uses the same lookup and 1-byte bounds check as the other byte setters, and stores the byte
    // unchanged.
    AlbeVik.PlcEprom[Adr +StartAdr] = Value;
}
static void SetDbUnSigWord(int DbNo,int StartAdr, int Value ) {
    int i,Adr;
    i = (DbNo*5) + 2575;
    Adr = (UByteToShort(AlbeVik.PlcSetupEprom[i]) << 16 | UByteToShort(AlbeVik.PlcSetupEprom[i+1]) << 8 | UByteToShort(AlbeVik.PlcSetupEprom[i+2]));
    if (AlbeVik.PlcSetupEprom[i] == (byte) 255) {
        Diagnostic(AlbeVik.LastBlockType,AlbeVik.LastBlockNumber,4,DbNo-1);
        return ;
    }
    i = UByteToShort(AlbeVik.PlcSetupEprom[i+3]) << 8 | UByteToShort(AlbeVik.PlcSetupEprom[i+4]);
    if (i < (StartAdr+2) ) {
        Diagnostic(8,AlbeVik.LastBlockType,AlbeVik.LastBlockNumber,DbNo-1);
        return ;
    }
    // Stores the value high byte first, matching GetDbUnSigWord. Bits above 16 are dropped, so
    // 65536 is stored as 0.
    AlbeVik.PlcEprom[Adr +StartAdr] = (byte) (Value >>> 8);
    AlbeVik.PlcEprom[Adr +StartAdr+1] = (byte) (Value);
}
static void SetDbSigWord(int DbNo,int StartAdr,short Value) {
    int i,Adr;
    i = (DbNo*5) + 2575;
    Adr = (UByteToShort(AlbeVik.PlcSetupEprom[i]) << 16 | UByteToShort(AlbeVik.PlcSetupEprom[i+1]) << 8 | UByteToShort(AlbeVik.PlcSetupEprom[i+2]));
    if (AlbeVik.PlcSetupEprom[i] == (byte) 255) {
        Diagnostic(AlbeVik.LastBlockType,AlbeVik.LastBlockNumber,4,DbNo-1);
        return ;
    }
    i = UByteToShort(AlbeVik.PlcSetupEprom[i+3]) << 8 | UByteToShort(AlbeVik.PlcSetupEprom[i+4]);
    if (i < (StartAdr+2) ) {
        Diagnostic(8,AlbeVik.LastBlockType,AlbeVik.LastBlockNumber,DbNo-1);
        return ;
    }
    // Uses the same layout as SetDbUnSigWord. The unsigned shift of a widened negative short still
    // leaves the correct high byte after the cast, so -2 is stored as 0xFF, 0xFE.
    AlbeVik.PlcEprom[Adr +StartAdr] = (byte) (Value >>> 8);
    AlbeVik.PlcEprom[Adr +StartAdr+1] = (byte) (Value);
}
static void SetDbUnSigDWord (int DbNo,int StartAdr, long Value ) {
    int i,Adr;
    i = (DbNo*5) + 2575;
    Adr =  (UByteToShort(AlbeVik.PlcSetupEprom[i]) << 16 | UByteToShort(AlbeVik.PlcSetupEprom[i+1]) << 8 | UByteToShort(AlbeVik.PlcSetupEprom[i+2]));
    if (AlbeVik.PlcSetupEprom[i] == (byte) 255) {
        Diagnostic(AlbeVik.LastBlockType,AlbeVik.LastBlockNumber,4,DbNo-1);
        return ;
    }
    i = UByteToShort(AlbeVik.PlcSetupEprom[i+3]) << 8 | UByteToShort(AlbeVik.PlcSetupEprom[i+4]);
    if (i < (StartAdr+4) ) {
        Diagnostic(8,AlbeVik.LastBlockType,AlbeVik.LastBlockNumber,DbNo-1);
        return ;
    }
    // Bits above 32 of the long are dropped. Bytes go high first, matching GetDbUnSigDWord.
    AlbeVik.PlcEprom[Adr +StartAdr]   = (byte) (Value >>> 24);
    AlbeVik.PlcEprom[Adr +StartAdr+1] = (byte) (Value >>> 16);
    AlbeVik.PlcEprom[Adr +StartAdr+2] = (byte) (Value >>> 8);
    AlbeVik.PlcEprom[Adr +StartAdr+3] = (byte) (Value);
}
static void SetDbSigDWord(int DbNo,int StartAdr, int Value){
    int i,Adr;
    i = DbNo*5 + 2575;
    Adr = (UByteToShort(AlbeVik.PlcSetupEprom[i]) << 16 | UByteToShort(AlbeVik.PlcSetupEprom[i+1]) << 8 | UByteToShort(AlbeVik.PlcSetupEprom[i+2]));
    if (AlbeVik.PlcSetupEprom[i] == (byte) 255) {
        Diagnostic(AlbeVik.LastBlockType,AlbeVik.LastBlockNumber,4,DbNo-1);
        return ;
    }
    i = UByteToShort(AlbeVik.PlcSetupEprom[i+3]) << 8 | UByteToShort(AlbeVik.PlcSetupEprom[i+4]);
    if (i < (StartAdr+4) ) {
        Diagnostic(8,AlbeVik.LastBlockType,AlbeVik.LastBlockNumber,DbNo-1);
        return ;
    }
    // Uses the same directory lookup, 4-byte bounds check and byte order as SetDbUnSigDWord, for a
    // signed int.
    AlbeVik.PlcEprom[Adr +StartAdr]   = (byte) (Value >>> 24);
    AlbeVik.PlcEprom[Adr +StartAdr+1] = (byte) (Value >>> 16);
    AlbeVik.PlcEprom[Adr +StartAdr+2] = (byte) (Value >>> 8);
    AlbeVik.PlcEprom[Adr +StartAdr+3] = (byte) (Value);
}

/**
 * The IO accessors use the same big-endian layout as the data-block ones but have no directory or
 * length check. StartAdr plus the value's width must stay within PlcIO, or Java throws
 * ArrayIndexOutOfBoundsException.
 */
static int GetPlcIOUnSigWord(int StartAdr) {
    return (UByteToShort(AlbeVik.PlcIO[StartAdr])<<8 | UByteToShort(AlbeVik.PlcIO[StartAdr + 1]) );
}
static short GetPlcIOSigWord(int StartAdr) {
    // The cast to short sign-extends the result, so bytes 0x80, 0x00 give -32768.
    return (short) (UByteToShort(AlbeVik.PlcIO[StartAdr])<<8 | UByteToShort(AlbeVik.PlcIO[StartAdr + 1]));
}
static long GetPlcIOUnSigDWord(int StartAdr) {
    // The cast to long applies to the top byte before its shift, so the result stays non-negative
    // up to 4294967295.
    return (long)UByteToShort(AlbeVik.PlcIO[StartAdr]) <<24| UByteToShort(AlbeVik.PlcIO[StartAdr + 1])<<16|UByteToShort(AlbeVik.PlcIO[StartAdr +2]) << 8 |UByteToShort(AlbeVik.PlcIO[StartAdr +3]);
}
static int GetPlcIOSigDWord(int StartAdr) {
    // Shifting the top byte into bit 31 of an int makes values with the high bit set negative.
    return (UByteToShort(AlbeVik.PlcIO[StartAdr]) <<24| UByteToShort(AlbeVik.PlcIO[StartAdr + 1])<<16|UByteToShort(AlbeVik.PlcIO[StartAdr +2]) << 8 |UByteToShort(AlbeVik.PlcIO[StartAdr +3]) );
}
/**
 * Only the low 16 bits of Value are written, high byte first.
 */
static void SetPlcIOUnSigWord( int StartAdr, int Value) {
    AlbeVik.PlcIO[StartAdr] = (byte) (Value >>> 8);
    AlbeVik.PlcIO[StartAdr + 1] = (byte) (Value);
}
static void SetPlcIOSigWord( int StartAdr, short Value) {
    AlbeVik.PlcIO[StartAdr] = (byte) (Value >>> 8);
    AlbeVik.PlcIO[StartAdr + 1] = (byte) (Value);
}
/**
 * Only the low 32 bits of the long are written, high byte first, matching GetPlcIOUnSigDWord.
 */
static void SetPlcIOUnSigDWord( int StartAdr, long Value) {
    AlbeVik.PlcIO[StartAdr]   = (byte) (Value >>> 24);
    AlbeVik.PlcIO[StartAdr+1] = (byte) (Value >>> 16);
    AlbeVik.PlcIO[StartAdr+2] = (byte) (Value >>> 8);
    AlbeVik.PlcIO[StartAdr+3] = (byte) (Value);
}
/**
 * Writes all four bytes of the int, high byte first, so GetPlcIOSigDWord reads back the same
 * signed value.
 */
static void SetPlcIOSigDWord( int StartAdr,  int Value) {
    AlbeVik.PlcIO[StartAdr]   = (byte) (Value >>> 24);
    AlbeVik.PlcIO[StartAdr+1] = (byte) (Value >>> 16);
    AlbeVik.PlcIO[StartAdr+2] = (byte) (Value >>> 8);
    AlbeVik.PlcIO[StartAdr+3] = (byte) (Value);
}
}
