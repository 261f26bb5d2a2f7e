/*
 * Executes a PLC program stored as bytes in AlbeVik.PlcEprom. Main reads one opcode at RunEpromAdr
 * and dispatches it to a handler. Each handler decodes its operands with RegAdrMake,
 * AddressLengthAnalysis and the Get/Set helpers, then loads the next instruction's address from a
 * 3-byte field inside its own instruction. A contact or comparison that fails records its own
 * address in LastEprAddressBeforeNot and jumps to its false-branch address; ScanForNot then walks
 * the skipped instructions with InstructionLength so the outputs, timers, counters and controllers
 * on that path are reset. Program, function and interrupt blocks push a resume address on
 * AlbeVik.LastEprAddress and call Main recursively, and Main pops it when its loop ends. Operand
 * decoding leaves its result in shared static fields, so each decode must come directly before the
 * read or write it serves.
 */
package AlbeVik;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.TreeSet;

import static AlbeVik.AlbeVik.*;

/**
 * Interpreter for the PLC program held in AlbeVik.PlcEprom. It keeps its state in static fields,
 * so only one run can be active at a time, and every call shares the same registers.
 */
public class Network {
    // RunEpromAdr: actual position while running the program. DataBlockNo: 1 up, 0 = plc ram or
    // timer ram. TempConstant: if not -1, it contains the network constant number.
    // UnSigVariable1/2, SigVariable1/2 and FloatVariable1/2 are used by GetUnSigValueTwo,
    // GetSigValueTwo and GetFloatValueTwo.
    static int RunEpromAdr, LastEprAddressBeforeNot, RegStartByteAdr, NotNegativeAdr, NotPositiveAdr;
    /**
     * Set by RegAdrMake and AddressLengthAnalysis from the operand's first byte. Every Get/Set
     * helper reads or writes the PlcIO image when it is 0 and goes through the Helper data-block
     * accessors otherwise.
     */
    static short DataBlockNo;
    /**
     * RegBitAdr is the bit within the byte that SetBitValue and GetBitValue shift by.
     * RegByteLength is 1, 2 or 3 for 1-, 2- or 4-byte access. Every Set helper raises diagnostic
     * 15 instead of writing when TempConstant is not -1.
     */
    static byte RegBitAdr, RegByteLength, TempConstant;
    /**
     * Besides holding operand pairs, these fields are reused as scratch: CalcPidTime, CalcTimeOut
     * and ActuatorTimeMeasurment use UnSigVariable1/2 and SigVariable1 to hand times, elapsed
     * values, limit state and direction to PID_Step. Their contents are only valid right after the
     * call that set them.
     */
    static long UnSigVariable1, UnSigVariable2;
    static int SigVariable1, SigVariable2;
    static float FloatVariable1, FloatVariable2;
    /**
     * Holds one int[3] per TCP status request that names the block Main is entering: {first
     * address, end address (exclusive), index into StatusBlockSocket and StatusBlockTcpBuffer}. An
     * end of -1 marks a request already answered. ClearEthArray empties this list because the
     * indexes go stale once entries are removed.
     */
    static ArrayList<int[]> StatusBlockTcp = new ArrayList<>();
    /**
     * Block number of the most recent ProgramBlock or FunctionBlock call, read from the byte after
     * the opcode. It is also the last argument of the block diagnostics.
     */
    static int BlockNo;
    /**
     * NewAddress is the entry address read from the block table. PrmCnt is the parameter count
     * stored at a function block's entry, and PrmByteCnt is the parameter byte count stored in the
     * call instruction. Each nested call overwrites all three.
     */
    static int NewAddress, PrmCnt, PrmByteCnt;

    /**
     * Starts a run at the address held in slot 0 of the return-address stack. If LastEprIndex is
     * still 0 when Main ends, RunEpromAdr is restored from that same slot, so the next run starts
     * there again.
     */
    static void Network() throws IOException, InterruptedException {
        RunEpromAdr = AlbeVik.LastEprAddress[0];
        Main();
    }

    /**
     * Runs instructions from RunEpromAdr until one of four things happens: the opcode byte is 0xFF
     * (read as -1), PrgErr is raised, the mode byte PlcEprom[1] changes, or the watchdog cancels.
     * Main is re-entered recursively for every block call, so any of these also ends a nested
     * block and returns to its caller's loop, which then checks the same conditions.
     */
    static void Main() throws IOException, InterruptedException {
        // Serial status window. With -1 for both bounds, the range test in the loop fails unless a
        // serial request for the block being entered was received.
        int StatusBlockEprStr = -1;
        int StatusBlockEprEnd = -1;
        // Snapshot of the mode byte. If other code changes it while the loop runs, the run stops
        // with diagnostic 7.
        byte OpenMode = AlbeVik.PlcEprom[1], StatusAvailable = 0;
        // Cleared on every entry, nested block calls included. Only InstructionLength's NOT case
        // sets it again.
        NotNegativeAdr = -1;
        // Turns each queued TCP status request into an address window inside the block being
        // entered. The request list belongs to AlbeVik and is pruned by ClearEthArray.
        for (int ifor = 0; ifor < AlbeVik.StatusBlockTcpBuffer.size(); ifor++) {
           try {
               byte[] TcpRcvBuffer = AlbeVik.StatusBlockTcpBuffer.get(ifor);
               // A request of 14 bytes or fewer cannot hold the 16-bit length at index 14, so it
               // is queued for removal. The same happens to any request whose processing throws.
               if (TcpRcvBuffer.length > 14) {
                   // Only requests whose bytes 8 and 9 name the current block type and block
                   // number get a window.
                   if (TcpRcvBuffer[8] == AlbeVik.LastBlockType && TcpRcvBuffer[9] == AlbeVik.LastBlockNumber) {
                       int[] StatusBlockTcpArr = new int[3];
                       StatusAvailable = 1;
                       // The window start is the block entry plus the 24-bit offset in bytes 10 to
                       // 12. For an entry at 0x1000 and bytes 00 00 20 it is 0x1020.
                       StatusBlockTcpArr[0] = RunEpromAdr;
                       StatusBlockTcpArr[0] += (Helper.UByteToShort(TcpRcvBuffer[10] ) << 16) |
                               (Helper.UByteToShort(TcpRcvBuffer[11]) << 8) | Helper.UByteToShort(TcpRcvBuffer[12]);
                       // The window end is the start plus the 16-bit length in bytes 13 and 14. A
                       // length of 0x0010 gives 0x1030, and the test in the loop is start <=
                       // address < end.
                       StatusBlockTcpArr[1] = StatusBlockTcpArr[0];
                       StatusBlockTcpArr[1] += (Helper.UByteToShort(TcpRcvBuffer[13]) << 8) | Helper.UByteToShort(TcpRcvBuffer[14]);
                       // Index of the request, so that the reply can find its socket and buffer in
                       // the two parallel lists.
                       StatusBlockTcpArr[2] = ifor;
                       StatusBlockTcp.add(StatusBlockTcpArr);
                   }
               } else {
                   // A request too short to hold the window fields is queued for removal instead
                   // of being answered.
                   AlbeVik.StatusBlockTcpRemove.add(ifor);
               }
           } catch (Exception e) {
               // Any exception while reading a request also queues it for removal.
               AlbeVik.StatusBlockTcpRemove.add(ifor);
           }
        }
        // A serial status request is only answered when the block being entered matches the type
        // and number it asked for.
        if (AlbeVik.LastBlockType == AlbeVik.StatusBlockType
                && AlbeVik.LastBlockNumber == AlbeVik.StatusBlockNumber) {
            StatusAvailable = 1;
            // Same window arithmetic as for TCP, taken from RcvBuffer bytes 4 to 6 (offset) and 7
            // to 8 (length).
            StatusBlockEprStr = RunEpromAdr;
            StatusBlockEprStr += (Helper.UByteToShort(AlbeVik.RcvBuffer[ 4 ]) << 16) | (Helper.UByteToShort
                    (AlbeVik.RcvBuffer[ 5]) << 8) | Helper.UByteToShort( AlbeVik.RcvBuffer[ 6 ]);
            StatusBlockEprEnd = StatusBlockEprStr;
            StatusBlockEprEnd += (Helper.UByteToShort(AlbeVik.RcvBuffer[ 7 ]) << 8) |
                    Helper.UByteToShort(AlbeVik.RcvBuffer[ 8 ]);
        }
        // The loop reads the opcode as a signed byte, so the 0xFF end byte is the -1 that stops
        // it.
        byte LoopCommand = AlbeVik.PlcEprom[ RunEpromAdr ];
        while(LoopCommand != -1 ) {
            // Status replies go out as soon as the running address lies inside a window, before
            // the instruction at that address executes.
            if(StatusAvailable == 1) {
                if( StatusBlockTcp.size() > 0 ) {
                    for( int[] StatusBlockTcpArr : StatusBlockTcp ) {
                        // The end is exclusive. An answered entry has end -1 and can no longer
                        // match.
                        if( RunEpromAdr < StatusBlockTcpArr[1] && RunEpromAdr >= StatusBlockTcpArr[0]) {
                            try {
                                Socket client = AlbeVik.StatusBlockSocket.get( StatusBlockTcpArr[2] );
                                // A closed socket is not written to, but the entry is still queued
                                // for removal below.
                                if( !client.isClosed() ) {
                                    byte[] TcpRcvBuffer = AlbeVik.StatusBlockTcpBuffer.get( StatusBlockTcpArr[2] );
                                    DataOutputStream OutStream = new DataOutputStream( client.getOutputStream() );
                                    // The reply frame is built by Modbus.Func_58 from the stored
                                    // request, using the data length that Modbus.TcpDataLength
                                    // reads from it.
                                    OutStream.write(Modbus.Func_58(TcpRcvBuffer, 6
                                            , Modbus.TcpDataLength(TcpRcvBuffer) ));
                                }
                            } catch(Exception e ) {

                            }
                            // Each request is answered at most once. It is queued for removal, and
                            // its end is set to -1 so the window test fails on later instructions,
                            // even when sending threw.
                            AlbeVik.StatusBlockTcpRemove.add( StatusBlockTcpArr[2] );
                            StatusBlockTcpArr[1] = -1;
                        }
                    }
                }
                if(RunEpromAdr < StatusBlockEprEnd && RunEpromAdr >= StatusBlockEprStr ) {
                    // Clearing the requested block type and number stops the same request from
                    // matching a later entry of this block.
                    AlbeVik.StatusBlockType = 0;
                    AlbeVik.StatusBlockNumber = 0;
                    // Func_58 is passed RcvBufferCnt - 2, the received count without its last two
                    // bytes. CRC.Make then produces the frame that goes out on the serial port.
                    byte[] SendBuffer = CRC.Make(Modbus.Func_58( AlbeVik.RcvBuffer, 0
                            , AlbeVik.RcvBufferCnt - 2 ));
                    Hardware.SerialWrite(SendBuffer);
                    // Resetting the receive count and the window end makes the serial reply
                    // one-shot as well.
                    AlbeVik.RcvBufferCnt = 0;
                    StatusBlockEprEnd = -1;
                }
            }
            // Pending NOT jump recorded by InstructionLength. It fires when execution reaches the
            // remembered address and that address differs from where the reset walk had been
            // heading.
            if(NotNegativeAdr == RunEpromAdr && NotPositiveAdr != NotNegativeAdr ){
                // The walk restarts at NotNegativeAdr. InstructionGetNotAdr finds the false-branch
                // field of the instruction there, execution jumps to that target, and ScanForNot
                // resets the instructions in between.
                LastEprAddressBeforeNot = NotNegativeAdr;
                // Cleared first so that this branch fires only once.
                NotNegativeAdr = -1;
                RunEpromAdr = GetEpromAddress(InstructionGetNotAdr());
                ScanForNot();
            }
            // Read again as unsigned because the switch uses opcodes up to 254.
            int Instruction = Helper.UByteToShort(AlbeVik.PlcEprom[ RunEpromAdr ] );
            // Except for opcode 0, the loop never advances RunEpromAdr itself. Every handler sets
            // it, normally from the next-address field inside its own instruction.
            switch ( Instruction ) {
                // Opcode 0 is a one-byte no-operation.
                case 0:
                    RunEpromAdr++;
                    break;
                // A contact-type handler returns 1 when it passes. When it returns 0 it has
                // already moved RunEpromAdr to its false-branch target and recorded where to
                // start, and ScanForNot resets what lies between.
                case 1:
                    if( BitLogicNO( GetBitValue( RunEpromAdr + 1 ) ) != 1 ) {
                        ScanForNot();
                    }
                    break;//Bit Logic NO
                case 2:
                    if( BitLogicNC( GetBitValue( RunEpromAdr + 1 ) ) != 1 ) {
                        ScanForNot();
                    }
                    break;//Bit Logic NC
                case 3:
                    BitLogicOutput();
                    break;//Bit Logic Output
                case 4:
                    BitLogicSet();
                    break;//Bit Logic Set
                case 5:
                    BitLogicReset();
                    break;//Bit Logic Reset
                case 6:
                    if(BitLogicPTrig( GetBitValue( RunEpromAdr + 1 ) ) != 1 ) {
                        ScanForNot();
                    }
                    break;//Bit Logic Pos. Trigger
                // The negative trigger always fails on this path. Its one-scan pulse comes from
                // InstructionLength, when a later reset walk passes it with its memory bit set.
                case 7:
                    BitLogicNTrig();
                    ScanForNot();
                    break;//Bit Logic Neg. Trigger
                // Comparisons 8 to 25 share one layout. The first operand is at +1 and the
                // constant flag at +4; the second operand is at +5..+8 or +6. The pass address is
                // at +9 and the false-branch address at +12.
                case 8:
                    if( EqualUInt() != 1 ) {
                        ScanForNot();
                    }
                    break;//Uint Instruction =
                case 9:
                    if( GreaterSmallUInt() != 1 ) {
                        ScanForNot();
                    }
                    break;//Uint Instruction ><
                case 10:
                    if( GreaterEqualUInt() != 1 ) {
                        ScanForNot();
                    }
                    break;//Uint Instruction >=
                case 11:
                    if( SmallEqualUInt() != 1 ) {
                        ScanForNot();
                    }
                    break;//Uint Instruction <=
                case 12:
                    if( GreaterUInt() != 1 ) {
                        ScanForNot();
                    }
                    break;//Uint Instruction >
                case 13:
                    if(  SmallUInt() != 1 ) {
                        ScanForNot();
                    }
                    break;//Uint Instruction <
                case 14:
                    if( EqualSInt() != 1 ) {
                        ScanForNot();
                    }
                    break;//SInt Instruction =
                case 15:
                    if( GreaterSmallSInt() != 1 ) {
                        ScanForNot();
                    }
                    break;//SInt Instruction ><
                case 16:
                    if( GreaterEqualSInt() != 1 ) {
                        ScanForNot();
                    }
                    break;//SInt Instruction >=
                case 17:
                    if(  SmallEqualSInt() != 1 ) {
                        ScanForNot();
                    }
                    break;//SInt Instruction <=
                case 18:
                    if(  GreaterSInt() != 1 ) {
                        ScanForNot();
                    }
                    break;//SInt Instruction >
                case 19:
                    if( SmallSInt() != 1 ) {
                        ScanForNot();
                    }
                    break;//SInt Instruction <
                case 20:
                    if( EqualFInt() != 1 ) {
                        ScanForNot();
                    }
                    break;//Float Instruction =
                case 21:
                    if( GreaterSmallFInt() != 1 ) {
                        ScanForNot();
                    }
                    break;//Float Instruction ><
                case 22:
                    if( GreaterEqualFInt() != 1 ) {
                        ScanForNot();
                    }
                    break;//Float Instruction >=
                case 23:
                    if( SmallEqualFInt() != 1 ) {
                        ScanForNot();
                    }
                    break;//Float Instruction <=
                case 24:
                    if( GreaterFInt() != 1 ) {
                        ScanForNot();
                    }
                    break;//Float Instruction >
                case 25:
                    if( SmallFInt() != 1 ) {
                        ScanForNot();
                    }
                    break;//Float Instruction <
                case 26:
                    // Conversions, arithmetic, moves and math functions write their result and
                    // advance; they never start a reset walk.
                    SIntToFloat();
                    break;//SInt To Float
                case 27:
                    FloatToSInt();
                    break;//Float To SInt
                // NOT sets up the walk range itself, and ScanForNot then resets the instructions
                // in that range.
                case 28:
                    NotFunc();
                    ScanForNot();
                    break;//Not Instruction
                case 29:
                    PwmFunc();
                    break;//Pwm Instruction
                case 30:
                    AddUInt();
                    break;//Uint Add
                case 31:
                    SubUInt();
                    break;//Uint Sub
                case 32:
                    MulUInt();
                    break;//Uint Mul
                case 33:
                    DivUInt();
                    break;//Uint Div
                case 34:
                    IncUInt();
                    break;//Uint inc
                case 35:
                    DecUInt();
                    break;//Uint dec
                case 36:
                    AddSInt();
                    break;//SInt Add
                case 37:
                    SubSInt();
                    break;//SInt Sub
                case 38:
                    MulSInt();
                    break;//SInt Mul
                case 39:
                    DivSInt();
                    break;//SInt Div
                case 40:
                    IncSInt();
                    break;//SInt inc
                case 41:
                    DecSInt();
                    break;//SInt dec
                case 42:
                    AddFloat();
                    break;//Float Add
                case 43:
                    SubFloat();
                    break;//Float Sub
                case 44:
                    MulFloat();
                    break;//Float Mul
                case 45:
                    DivFloat();
                    break;//Float Div
                // Opcodes 46 to 48 share MoveBWD. The width written comes from the destination
                // operand's length bits, not from the opcode.
                case 46:
                    MoveBWD();
                    break;//Move BYTE
                case 47:
                    MoveBWD();
                    break;//Move WORD
                case 48:
                    MoveBWD();
                    break;//Move DWORD
                case 49:
                    CounterUp();
                    break;//Counter
                case 50:
                    CounterDown();
                    break;//Counter
                case 51:
                    CounterUpDown();
                    break;//Counter
                case 52:
                    TimerOn();
                    break;//Timer
                case 53:
                    TimerOff();
                    break;//Timer
                // Block calls recurse into Main. They return here once the block's loop has ended
                // and RunEpromAdr has been restored to the resume address.
                case 54:
                    ProgramBlock();
                    break;//Program Block
                case 55:
                    FunctionBlock();
                    break;//Function Block
                case 56:
                    InverseBWD();
                    break;//Inverse BYTE
                case 57:
                    InverseBWD();
                    break;//Inverse WORD
                case 58:
                    InverseBWD();
                    break;//Inverse DWORD
                case 59:
                    AndByte();
                    break;//And BYTE
                case 60:
                    AndWord();
                    break;//And WORD
                case 61:
                    AndDWord();
                    break;//And DWORD
                case 62:
                    OrByte();
                    break;//Or BYTE
                case 63:
                    OrWord();
                    break;//Or Word
                case 64:
                    OrDWord();
                    break;//Or DWORD
                case 65:
                    XOrByte();
                    break;//Xor BYTE
                case 66:
                    XOrWord();
                    break;//Xor Word
                case 67:
                    XOrDWord();
                    break;//Xor DWORD
                case 68:
                    ShRByte();
                    break;//Shift right BYTE
                case 69:
                    ShRWord();
                    break;//Shift right Word
                case 70:
                    ShRDWord();
                    break;//Shift right DWORD
                case 71:
                    ShLByte();
                    break;//Shift left BYTE
                case 72:
                    ShLWord();
                    break;//Shift left Word
                case 73:
                    ShLDWord();
                    break;//Shift left DWORD
                case 74:
                    RORByte();
                    break;//Rot right BYTE
                case 75:
                    RORWord();
                    break;//Rot right Word
                case 76:
                    RORDWord();
                    break;//Rot right DWORD
                case 77:
                    ROLByte();
                    break;//Rot left BYTE
                case 78:
                    ROLWord();
                    break;//Rot left Word
                case 79:
                    ROLDWord();
                    break;//Rot left DWORD
                case 80:
                    NegSByte();
                    break;//Neg signed BYTE
                case 81:
                    NegSWord();
                    break;//Neg signed Word
                case 82:
                    NegSDWord();
                    break;//Neg signed DWORD
                case 83:
                    NegFloat();
                    break;//Neg Float Number
                case 84:
                    AbsSByte();
                    break;//Abs signed BYTE
                case 85:
                    AbsSWord();
                    break;//Abs signed Word
                case 86:
                    AbsSDWord();
                    break;//Abs signed DWORD
                case 87:
                    AbsFloat();
                    break;//Abs Float Number
                case 88:
                    SQRT();
                    break;//Square Root
                case 89:
                    SIN();
                    break;//Sinus
                case 90:
                    ASIN();
                    break;//Asinus
                case 91:
                    TAN();
                    break;//Tangens
                case 92:
                    ATAN();
                    break;//Atangens
                case 93:
                    COS();
                    break;//Cosinus
                case 94:
                    ACOS();
                    break;//Acosinus
                case 95:
                    LOGe();
                    break;//Ln
                case 96:
                    EXP();
                    break;//Exponential
                case 97:
                    LOG10();
                    break;//Log of base 10
                case 98:
                    EXPT();
                    break;//Exponential
                case 99:
                    ModUInt();
                    break;//MODULUS of 2 unsigned numbers
                case 100:
                    ModSInt();
                    break;//MODULUS of 2 signed numbers
                case 101:
                    Scale();
                    break;  //Scale
                case 102:
                    PID();
                    break;  //PID
                // The serial instructions 103, 104, 132 and 133 run as state machines across many
                // scans, using bits inside their operands as handshake flags.
                case 103:
                    Receive();
                    break;  //Receive
                case 104:
                    Send();
                    break;  //Send
                case 105:
                    UIntToFloat();
                    break;//Unsigned Dint To Float
                case 106:
                    FloatToUInt();
                    break;//Float To Unsigned Dint
                case 107:
                    BitLogicSetReset();
                    break;//Set && Reset
                case 108:
                    BitLogicResetSet();
                    break;//Reset && Set
                case 109:
                    if( BitLogicP() != 1 ) {
                        ScanForNot();
                    }
                    break;//GET Positive Clock Signal
                case 110:
                    if( BitLogicN() != 1 ) {
                        ScanForNot();
                    }
                    break;//GET Negative Clock Signal
                case 111:
                    BitLogicSetBF();
                    break;//Set Bit Field
                case 112:
                    BitLogicResetBF();
                    break;//Reset Bit Field
                case 113:
                    TimerTP();
                    break;//Timer Pulse
                case 114:
                    LimitUInt();
                    break;//Uint Limit
                case 115:
                    LimitInt();
                    break;//Sint Limit
                case 116:
                    LimitFloat();
                    break;//Float Limit
                case 117:
                    BCD_I();
                    break;//BCD to Integer
                case 118:
                    I_BCD();
                    break;//Integer to BCD
                case 119:
                    MoveBlk();
                    break;//Move Block
                case 120:
                    FillBlk();
                    break;//Fill Block
                case 121:
                    FieldRead();
                    break;//Field Read
                case 122:
                    FieldWrite();
                    break;//Field Write
                // Opcodes 123 to 130 and 137 to 154 only step over their operand bytes.
                case 123:
                    TServer();
                    break;//Tcp Server
                case 124:
                    TClient();
                    break;//Tcp Client
                case 125:
                    TSEND();
                    break;//Tcp Send Indication
                case 126:
                    TRCV();
                    break;//Tcp Rcv Indication
                case 127:
                    UServer();
                    break;//UDP Server
                case 128:
                    UClient();
                    break;//UDP Client
                case 129:
                    USend();
                    break;//UDP Send
                case 130:
                    URcv();
                    break;//UDP Rcv
                case 131:
                    SpiMaster();
                    break;//SPI Master
                case 132:
                    Master();
                    break;//Modbus Master
                case 133:
                    Slave();
                    break;//Modbus Slave
                case 134:
                    StrVal();
                    break;//String to value
                case 135:
                    ValStr();
                    break;//Value to string
                case 136:
                    PID_Step();
                    break;//PID STEP
                case 137:
                    McInit();
                    break;//Motion Control Init
                case 138:
                    McHome();
                    break;//Motion Control Home
                case 139:
                    McHalt();
                    break;//Motion Control Halt
                case 140:
                    McMove();
                    break;//Motion Control Absolute
                case 141:
                    McMove();
                    break;//Motion Control Relative
                case 142:
                    McMoveVelocity();
                    break;//Motion Control Velocity
                case 143:
                    McMoveJog();
                    break;//Motion Control Jog
                case 144:
                    McWriteParam();
                    break;//Motion Control Write Parameter
                case 145:
                    McReadParam();
                    break;//Motion Control Read Parameter
                case 146:
                    CreateF();
                    break;//Create File
                case 147:
                    DeleteF();
                    break;//Delete File
                case 148:
                    OpenF();
                    break;//Open File
                case 149:
                    CloseF();
                    break;//Close File
                case 150:
                    AppendF();
                    break;//Append File
                case 151:
                    ReadF();
                    break;//Read File
                case 152:
                    ReplaceF();
                    break;//Replace File
                case 153:
                    NumOfLine();
                    break;//Number Of Lines File
                case 154:
                    FileSize();
                    break;//Size of File
                // Jump: the three bytes after the opcode form the 24-bit target address.
                case 253:
                    RunEpromAdr = (Helper.UByteToShort(AlbeVik.PlcEprom[ RunEpromAdr + 1 ] ) << 16) | (Helper.UByteToShort(AlbeVik.PlcEprom[ RunEpromAdr + 2]) << 8  )
                            | Helper.UByteToShort(AlbeVik.PlcEprom[ RunEpromAdr + 3]);
                    break;//Jump
                // Ret loads its target from the same three bytes as Jump.
                case 254:
                    RunEpromAdr = (Helper.UByteToShort(AlbeVik.PlcEprom[ RunEpromAdr + 1 ] ) << 16) | (Helper.UByteToShort(AlbeVik.PlcEprom[ RunEpromAdr + 2]) << 8   )
                            | Helper.UByteToShort(AlbeVik.PlcEprom[ RunEpromAdr + 3]);
                    break;//Ret
                // For an unlisted opcode, RunEpromAdr stays where it is and the same byte is read
                // again on the next pass.
                default: break;
            }
            // On a program error the mode byte toggles: any value other than 0x03 becomes 0x03,
            // and 0x03 becomes 0. The loop ends either way.
            if( AlbeVik.PrgErr > 0 ) {
                if( AlbeVik.PlcEprom[ 1 ] != 0x03) {
                    AlbeVik.PlcEprom[ 1 ] = 0x03;
                } else {
                    AlbeVik.PlcEprom[ 1 ] = 0;
                }
                LoopCommand = -1;
            } else if( OpenMode != AlbeVik.PlcEprom[ 1 ] ) {
                Helper.Diagnostic( 7, AlbeVik.PlcEprom[ 1 ], 0, 0); //Error Open Mode changed before PLC is stopped
                LoopCommand = -1;
            }
            // The watchdog flag is consumed here, so the next run does not stop at once.
            if( AlbeVik.WatchDogCancel) {
                AlbeVik.WatchDogCancel = false;
                LoopCommand = -1;
            }
            if( LoopCommand != -1 ) {
                // Interrupts run between instructions. The flag is cleared before each
                // InterruptBlock call, so an interrupt raised while the block runs makes it run
                // again.
                if(AlbeVik.InterruptActive ) {
                    while(AlbeVik.InterruptActive ) {
                        AlbeVik.InterruptActive = false;
                        InterruptBlock();
                    }
                }
                // The handler or a nested Main may have moved RunEpromAdr, so the opcode is read
                // fresh.
                LoopCommand = AlbeVik.PlcEprom[ RunEpromAdr ];
            }
        }
        // Pops the return-address stack, never below slot 0, and resumes the caller at the address
        // saved there. A top-level run ends with RunEpromAdr back at slot 0.
        if( AlbeVik.LastEprIndex > 0 ) {
            AlbeVik.LastEprIndex--;
        }
        RunEpromAdr =  AlbeVik.LastEprAddress[ AlbeVik.LastEprIndex ];
    }

    /**
     * Drops TCP status entries queued for removal and any whose socket has closed, keeping
     * StatusBlockSocket and StatusBlockTcpBuffer index-aligned. It then forgets the windows built
     * by the last run.
     */
    static void ClearEthArray() {
        try {
            // Set when either list shrank, so trimToSize runs only then.
            int Requiredtrim = 0;
            if (!AlbeVik.StatusBlockTcpRemove.isEmpty()) {
                // Each index once, in ascending order, whatever order the run queued them in.
                AlbeVik.StatusBlockTcpRemove = new ArrayList<>(new TreeSet<>(AlbeVik.StatusBlockTcpRemove));
                int kfor = AlbeVik.StatusBlockTcpRemove.size();
                for (int ifor = 0; ifor < kfor; ifor++) {
                    try {
                        // Indices are removed from the end of the queue first, so the highest goes
                        // first and the lower ones keep their positions. intValue() is needed to
                        // select remove(int index) rather than remove(Object).
                        AlbeVik.StatusBlockSocket.remove(AlbeVik.StatusBlockTcpRemove.get(kfor - ifor - 1).intValue());
                        AlbeVik.StatusBlockTcpBuffer.remove(AlbeVik.StatusBlockTcpRemove.get(kfor - ifor - 1).intValue());
                        Requiredtrim = 1;
                    } catch( Exception e) {

                    }
                }
                AlbeVik.StatusBlockTcpRemove.clear();
                AlbeVik.StatusBlockTcpRemove.trimToSize();
            }
            if( !AlbeVik.StatusBlockSocket.isEmpty() ) {
                // Walks from the end so that removing an entry does not shift the indexes still to
                // be checked. Both lists lose the same index to stay paired.
                int kfor = AlbeVik.StatusBlockSocket.size();
                for( int ifor = 0; ifor < kfor; ifor++ ) {
                    try {
                        if( AlbeVik.StatusBlockSocket.get(kfor - ifor - 1).isClosed() ) {
                            AlbeVik.StatusBlockSocket.remove(kfor - ifor - 1);
                            AlbeVik.StatusBlockTcpBuffer.remove(kfor - ifor - 1);
                            Requiredtrim = 1;
                        }
                    } catch( Exception e ) { }
                }
            }
            // Releases the spare capacity left by removals.
            if( Requiredtrim > 0 ) {
                AlbeVik.StatusBlockSocket.trimToSize();
                AlbeVik.StatusBlockTcpBuffer.trimToSize();
            }
            // The stored indexes no longer match after removals. Main rebuilds the windows on its
            // next entry.
            if( StatusBlockTcp.size() > 0 ) {
                StatusBlockTcp.clear();
                StatusBlockTcp.trimToSize();
            }
        } catch( Exception e ) {

        }
    }

    // Skips instructions until the address saved before the last NOT is reached
    static void ScanForNot() {
        // The loop ends when LastEprAddressBeforeNot reaches RunEpromAdr. InstructionLength can
        // also move RunEpromAdr itself (for the negative trigger, NOT and the end byte), which
        // ends the walk early or redirects execution.
        while (LastEprAddressBeforeNot < RunEpromAdr) {
            InstructionLength();
        }
    }

/*
 * Static state for walking the instruction stream held in AlbeVik.PlcEprom. RunEpromAdr and
 * LastEprAddressBeforeNot are byte offsets into that array, and all callers share them.
 */
	/*
	 * Moves LastEprAddressBeforeNot past the instruction stored at that address,
	 * resetting the outputs, timers and controllers that instruction drives.
	 */
	static void InstructionLength() {	
		// Reads the opcode at LastEprAddressBeforeNot as unsigned and moves that pointer to the
		// next instruction to visit. For most opcodes this is the instruction's next-address
		// field. Contacts, triggers and comparisons carry a flag byte that picks either their pass
		// address or their false-branch address.
		switch (Helper.UByteToShort(AlbeVik.PlcEprom[LastEprAddressBeforeNot]))
		{
			// One-byte no-operation, as in Main.
			case 0:
				LastEprAddressBeforeNot++;
				break;
			case 1:
				// The flag byte at +11 selects the step: if it is not 1 the walk moves to the +8
				// address; if it is 1 the walk moves to the +5 address and so visits the
				// instructions that follow.
				if (AlbeVik.PlcEprom[LastEprAddressBeforeNot + 11] != 1)
					LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 8);
				else										
					LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 5);
				break;
			case 2:
				if (AlbeVik.PlcEprom[LastEprAddressBeforeNot + 11] != 1)
					LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 8);
				else										
					LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 5);
				break;
			case 3:
				// An output coil on the skipped path is switched off. This is what separates
				// Output from Set, since BitLogicOutput itself only ever writes 1.
				RegAdrMake(LastEprAddressBeforeNot + 1);	
				SetBitValue(0);
				LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 5);
				break;
			case 4:
				// Set and reset coils keep their state when skipped.
				LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 5);
				break;
			case 5:
				LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 5);
				break;
			case 6:
				// Skipping a positive trigger clears its memory bit, so BitLogicPTrig passes again
				// the next time the rung turns true.
				RegAdrMake(LastEprAddressBeforeNot + 1);			
				SetBitValue(0);
				if (AlbeVik.PlcEprom[LastEprAddressBeforeNot + 11] != 1)
					LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 8);
				else										
					LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 5);
				break;
			case 7:
				// Negative trigger with its memory bit set, meaning the rung was true last time.
				// The bit is cleared and execution resumes at the trigger's +5 address for this
				// scan, which ends the walk there. A rung going from true to false therefore
				// passes the trigger exactly once.
				if (GetBitValue(LastEprAddressBeforeNot + 1) != 0)
				{
					SetBitValue(0);
					RunEpromAdr = GetEpromAddress(LastEprAddressBeforeNot + 5);
					LastEprAddressBeforeNot = RunEpromAdr;
				}
				else
				{
					if (AlbeVik.PlcEprom[LastEprAddressBeforeNot + 11] != 1)
						LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 8);
					else										
						LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 5);
				}
				break;
			case 8:
				// Comparisons: the flag at +15 picks the +12 false-branch address or the +9 pass
				// address. This is the same choice as for contacts, shifted by four operand bytes.
				if (AlbeVik.PlcEprom[LastEprAddressBeforeNot + 15] != 1)
					LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 12);
				else										
					LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 9);
				break;
			case 9: 
			case 10: 
			case 11: 
			case 12: 
			case 13: 
			case 14: 
			case 15: 
			case 16: 
			case 17: 
			case 18: 
			case 19: 
			case 20: 
			case 21: 
			case 22: 
			case 23: 
			case 24: 
			case 25: 
				// Opcodes 9 to 25 use the same comparison layout as opcode 8.
				if (AlbeVik.PlcEprom[LastEprAddressBeforeNot + 15] != 1)
					LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 12);
				else										
					LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 9);
				break;
			case 26: 
			case 27: 
				// Conversions have two 3-byte operands, and their next address is at +7.
				LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 7);
				break;
			case 28: 
				// A NOT stops the walk here. The +4 address is remembered in NotNegativeAdr and
				// the walk's target (RunEpromAdr) in NotPositiveAdr, and execution continues from
				// the +1 address. Main compares the two when it later reaches NotNegativeAdr.
				NotNegativeAdr = GetEpromAddress(LastEprAddressBeforeNot + 4);
				NotPositiveAdr = RunEpromAdr;
				RunEpromAdr = GetEpromAddress(LastEprAddressBeforeNot + 1);
				LastEprAddressBeforeNot = RunEpromAdr;
				break;
			case 29: 
				// PWM on the skipped path: its output bit at +12 is cleared, and channel +1 is
				// deactivated with its value zeroed.
				RegAdrMake(LastEprAddressBeforeNot + 12);
				SetBitValue(0);
				AlbeVik.PwmActive[Helper.UByteToShort(AlbeVik.PlcEprom[LastEprAddressBeforeNot + 1])] = 0;
				AlbeVik.PwmValue[Helper.UByteToShort(AlbeVik.PlcEprom[LastEprAddressBeforeNot + 1])] = 0;
				LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 16);
				break;
			case 30: 
				// Arithmetic opcodes have no side effects when skipped; only their lengths differ.
				// Two-operand forms with a constant flag take 12 bytes, forms with two separate
				// 5-byte operands take 14, and inc and dec take 9.
				LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 12);
				break;
			case 31: 
				LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 14);
				break;
			case 32: 
				LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 12);
				break;
			case 33: 
				LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 14);
				break;
			case 34: 
				LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 9);
				break;
			case 35: 
				LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 9);
				break;
			case 36: 
				LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 12);
				break;
			case 37: 
				LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 14);
				break;
			case 38: 
				LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 12);
				break;
			case 39: 
				LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 14);
				break;
			case 40: 
			case 41: 
				LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 9);
				break;
			case 42: 
				LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 12);
				break;
			case 43: 
				LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 14);
				break;
			case 44: 
				LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 12);
				break;
			case 45: 
				LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 14);
				break;
			case 46: 
			case 47: 
			case 48: 
				LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 9);
				break;
			case 49: 
				// Counters: clearing the status byte makes the next execution start over. That
				// zeroes an up counter and reloads a down counter's preset.
				AlbeVik.PlcIO[3328 + Helper.UByteToShort(AlbeVik.PlcEprom[LastEprAddressBeforeNot + 1])] = 0;
				LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 14);
				break;
			case 50: 
				AlbeVik.PlcIO[3328 + Helper.UByteToShort(AlbeVik.PlcEprom[LastEprAddressBeforeNot + 1])] = 0;
				LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 14);
				break;
			case 51: 
				AlbeVik.PlcIO[3328 + Helper.UByteToShort(AlbeVik.PlcEprom[LastEprAddressBeforeNot + 1])] = 0;
				LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 18);
				break;
			case 52: 
				// On-delay timer skipped: its output and state are cleared, so the next TimerOn
				// reloads the preset.
				AlbeVik.PlcIO[3072 + Helper.UByteToShort(AlbeVik.PlcEprom[LastEprAddressBeforeNot + 1])] = 0;
				AlbeVik.TimerActive[Helper.UByteToShort(AlbeVik.PlcEprom[LastEprAddressBeforeNot + 1])] = 0;
				LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 10);
				break;
			case 53: 
				// Off-delay timer skipped. State 3, set by TimerOff while the rung was true, loads
				// the preset and moves to state 2. State 2 keeps the output on, and any other
				// state turns it off.
				switch (AlbeVik.TimerActive[Helper.UByteToShort(AlbeVik.PlcEprom[LastEprAddressBeforeNot + 1])])
				{
					case 2:		// Timer ist Aktive
						AlbeVik.PlcIO[3072 + Helper.UByteToShort(AlbeVik.PlcEprom[LastEprAddressBeforeNot + 1])] = 1;
						break;
					case 3:		// Timer ist gerade gestartet
						AlbeVik.TimerSetValue[Helper.UByteToShort(AlbeVik.PlcEprom[LastEprAddressBeforeNot + 1])] = GetUnSigValue(LastEprAddressBeforeNot + 2);
						AlbeVik.TimerActive[Helper.UByteToShort(AlbeVik.PlcEprom[LastEprAddressBeforeNot + 1])] = 2;
						AlbeVik.PlcIO[3072 + Helper.UByteToShort(AlbeVik.PlcEprom[LastEprAddressBeforeNot + 1])] = 1;
						break;
					default:		// Timer ist Inaktive
						AlbeVik.PlcIO[3072 + Helper.UByteToShort(AlbeVik.PlcEprom[LastEprAddressBeforeNot + 1])] = 0;
						break;			
				}
				// The +7 operand receives the timer's current TimerSetValue, as it does when
				// TimerOn runs.
				AddressLengthAnalysis(LastEprAddressBeforeNot + 7);
				SetUnSigTarget(AlbeVik.TimerSetValue[Helper.UByteToShort(AlbeVik.PlcEprom[LastEprAddressBeforeNot + 1])]);
				LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 10);
				break;
			case 54: 
				// A program block call on the skipped path is stepped over via its +2 address
				// without entering the block.
				LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 2);
				break;
			case 55: 
				// Opcode 55 has a variable length. The skip is 3 plus the unsigned byte at offset
				// 2. For example, a stored 4 gives offset 7.
				LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 3 + Helper.UByteToShort(AlbeVik.PlcEprom[LastEprAddressBeforeNot + 2]));
				break;
			case 56: 
				LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 7);
				break;
			case 57: 
				LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 7);
				break;
			case 58: 
				LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 7);
				break;
			case 59: 
			case 60: 
			case 61: 
			case 62: 
			case 63: 
			case 64: 
			case 65: 
			case 66: 
			case 67: 
			case 68: 
			case 69: 
			case 70: 
			case 71: 
			case 72: 
			case 73: 
			case 74: 
			case 75: 
			case 76: 
			case 77: 
			case 78: 
			case 79: 
				// Logic, shift and rotate opcodes use the 12-byte two-operand layout.
				LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 12);
				break;
			case 80: 
			case 81: 
			case 82: 
			case 83: 
			case 84: 
			case 85: 
			case 86: 
			case 87: 
			case 88: 
			case 89: 
			case 90: 
			case 91: 
			case 92: 
			case 93: 
			case 94: 
			case 95: 
			case 96: 
			case 97: 
				// Single-operand math and sign opcodes have a source, a destination and the next
				// address at +7.
				LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 7);
				break;
			case 98: 
			case 99: 
			case 100: 
				// Power and modulo use two 5-byte operands and a destination, so their next
				// address is at +14.
				LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 14);
				break;
			case 101: 
				// Scale has five operands; its next address is at +27.
				LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 27);
				break;
			case 102: 
				// PID skipped: the controller is stopped, its integral, last error and output
				// memory are cleared, and the output operand at +30 is set to 0.0. It restarts
				// from zero when enabled.
				AlbeVik.PidActive[Helper.UByteToShort(AlbeVik.PlcEprom[LastEprAddressBeforeNot + 1])] = 0;
				AlbeVik.PidPeriod[Helper.UByteToShort(AlbeVik.PlcEprom[LastEprAddressBeforeNot + 1])] = 0;
				AlbeVik.PidError[Helper.UByteToShort(AlbeVik.PlcEprom[LastEprAddressBeforeNot + 1])][0] = 0.0f;
				AlbeVik.PidError[Helper.UByteToShort(AlbeVik.PlcEprom[LastEprAddressBeforeNot + 1])][1] = 0.0f;
				AlbeVik.PidError[Helper.UByteToShort(AlbeVik.PlcEprom[LastEprAddressBeforeNot + 1])][2] = 0.0f;
				AddressLengthAnalysis(LastEprAddressBeforeNot + 30);
				SetFloat(0.0f);
				LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 47);
				break;
			case 103: 
				// Receive skipped: the received count at +10 is zeroed and the done, busy and
				// error bits are cleared. This lets the next execution start a new reception.
				AddressLengthAnalysis(LastEprAddressBeforeNot + 10);
				SetUnSigTarget(0);
				RegAdrMake(LastEprAddressBeforeNot + 13);			
				SetBitValue(0);
				RegAdrMake(LastEprAddressBeforeNot + 17);			
				SetBitValue(0);
				RegAdrMake(LastEprAddressBeforeNot + 21);			
				SetBitValue(0);
				LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 25);
				break;
			case 104: 
				// Send skipped: its done, busy and error bits are cleared, which re-arms it.
				RegAdrMake(LastEprAddressBeforeNot + 10);			
				SetBitValue(0);
				RegAdrMake(LastEprAddressBeforeNot + 14);			
				SetBitValue(0);
				RegAdrMake(LastEprAddressBeforeNot + 18);			
				SetBitValue(0);
				LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 22);
				break;
			case 105: 
				LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 7);
				break;
			case 106: 
				LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 7);
				break;
			case 107: 
				LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 13);
				break;
			case 108: 
				LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 13);
				break;
			case 109: 
				// Edge detector skipped: its memory bit at +5 copies the input at +1. An input
				// that is already high when the rung turns true therefore does not count as a
				// rising edge.
				if (GetBitValue(LastEprAddressBeforeNot + 1) != 0)		// Set
				{
					RegAdrMake(LastEprAddressBeforeNot + 5);			
					SetBitValue(1);
				}
				else
				{
					RegAdrMake(LastEprAddressBeforeNot + 5);			// Rst
					SetBitValue(0);
				}
				if (AlbeVik.PlcEprom[LastEprAddressBeforeNot + 15] != 1)
					LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 12);
				else
					LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 9);
				break;
			case 110: 
				// Negative edge detector skipped: the memory takes the inverse of the input. An
				// input that is already low therefore does not count as a falling edge.
				if (GetBitValue(LastEprAddressBeforeNot + 1) != 0)		// Set
				{
					RegAdrMake(LastEprAddressBeforeNot + 5);			
					SetBitValue(0);
				}
				else
				{
					RegAdrMake(LastEprAddressBeforeNot + 5);			// Rst
					SetBitValue(1);
				}
				if (AlbeVik.PlcEprom[LastEprAddressBeforeNot + 15] != 1)
					LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 12);
				else
					LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 9);
				break;
			case 111: 
				LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 10);
				break;
			case 112: 
				LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 10);
				break;
			case 113: 
				// Pulse timer skipped: a running pulse keeps its output on until TimerSetValue
				// reaches 0, and then the timer goes inactive. A pulse, once started, is not cut
				// short by the rung going false.
				if (AlbeVik.TimerActive[Helper.UByteToShort(AlbeVik.PlcEprom[LastEprAddressBeforeNot + 1])] != 0)
				{
					if (AlbeVik.TimerSetValue[Helper.UByteToShort(AlbeVik.PlcEprom[LastEprAddressBeforeNot + 1])] == 0)
					{
						AlbeVik.TimerActive[Helper.UByteToShort(AlbeVik.PlcEprom[LastEprAddressBeforeNot + 1])] = 0;
						AlbeVik.PlcIO[3072 + Helper.UByteToShort(AlbeVik.PlcEprom[LastEprAddressBeforeNot + 1])] = 0;
					}
					else
						AlbeVik.PlcIO[3072 + Helper.UByteToShort(AlbeVik.PlcEprom[LastEprAddressBeforeNot + 1])] = 1;
				}
				else
					AlbeVik.PlcIO[3072 + Helper.UByteToShort(AlbeVik.PlcEprom[LastEprAddressBeforeNot + 1])] = 0;
				// TimerSetValue is copied to the +7 operand, as TimerTP does.
				AddressLengthAnalysis(LastEprAddressBeforeNot + 7);
				SetUnSigTarget(AlbeVik.TimerSetValue[Helper.UByteToShort(AlbeVik.PlcEprom[LastEprAddressBeforeNot + 1])]);
				LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 10);
				break;
			case 114: 
				LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 17);
				break;
			case 115: 
				LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 17);
				break;
			case 116: 
				LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 17);
				break;
			case 117: 
				LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 7);
				break;
			case 118: 
				LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 7);
				break;
			case 119: 
				LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 12);
				break;
			case 120: 
				LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 14);
				break;
			case 121: 
				LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 12);
				break;
			case 122: 
				LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 14);
				break;
			case 123: 
				// Network, motion and file opcodes only have their lengths here, matching the stub
				// handlers.
				LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 55);
				break;
			case 124: 
				LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 61);
				break;
			case 125: 
				LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 42);
				break;
			case 126: 
				LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 35);
				break;
			case 127: 
				LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 51);
				break;
			case 128: 
				LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 53);
				break;
			case 129: 
				LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 27);
				break;
			case 130: 
				LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 35);
				break;
			case 131: 
				// SPI skipped: its done (+13) and error (+17) bits are cleared.
				RegAdrMake(LastEprAddressBeforeNot + 13);
				SetBitValue(0);
				RegAdrMake(LastEprAddressBeforeNot + 17);
				SetBitValue(0);
				LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 21);
				break;
			case 132: 
				// Master skipped: the received count is zeroed and the done, busy, error and sent
				// bits are cleared, so the next execution starts a new request.
				AddressLengthAnalysis(LastEprAddressBeforeNot + 18);			
				SetUnSigTarget(0);
				RegAdrMake(LastEprAddressBeforeNot + 21);			
				SetBitValue(0);
				RegAdrMake(LastEprAddressBeforeNot + 25);			
				SetBitValue(0);
				RegAdrMake(LastEprAddressBeforeNot + 29);			
				SetBitValue(0);
				RegAdrMake(LastEprAddressBeforeNot + 33);			
				SetBitValue(0);
				LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 45);
				break;
			case 133: 
				// Slave skipped: the same reset as for the master, plus the receive-start bit at
				// +37.
				AddressLengthAnalysis(LastEprAddressBeforeNot + 18);			
				SetUnSigTarget(0);
				RegAdrMake(LastEprAddressBeforeNot + 21);			
				SetBitValue(0);
				RegAdrMake(LastEprAddressBeforeNot + 25);			
				SetBitValue(0);
				RegAdrMake(LastEprAddressBeforeNot + 29);			
				SetBitValue(0);
				RegAdrMake(LastEprAddressBeforeNot + 33);			
				SetBitValue(0);
				RegAdrMake(LastEprAddressBeforeNot + 37);			
				SetBitValue(0);
				LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 41);
				break;
			case 134: 
			case 135: 
				LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 12);
				break;
			case 136: 
				// Step PID skipped: the controller state is cleared, both actuator outputs (+63
				// up, +67 down) are switched off, and the stored switch time at +71 is zeroed.
				AlbeVik.PidActive[Helper.UByteToShort(AlbeVik.PlcEprom[LastEprAddressBeforeNot + 1])] = 0;
				AlbeVik.PidPeriod[Helper.UByteToShort(AlbeVik.PlcEprom[LastEprAddressBeforeNot + 1])] = 0;
				AlbeVik.PidError[Helper.UByteToShort(AlbeVik.PlcEprom[LastEprAddressBeforeNot + 1])][0] = 0.0f;
				AlbeVik.PidError[Helper.UByteToShort(AlbeVik.PlcEprom[LastEprAddressBeforeNot + 1])][1] = 0.0f;
				AlbeVik.PidError[Helper.UByteToShort(AlbeVik.PlcEprom[LastEprAddressBeforeNot + 1])][2] = 0.0f;
				RegAdrMake(LastEprAddressBeforeNot + 63);
				SetBitValue(0);
				RegAdrMake(LastEprAddressBeforeNot + 67);
				SetBitValue(0);
				AddressLengthAnalysis(LastEprAddressBeforeNot + 71);			
				SetUnSigTarget(0);
				LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 77);
				break;
			case 137: 
				LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 76);
				break;
			case 138: 
				LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 38);
				break;
			case 139: 
				LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 14);
				break;
			case 140: 
			case 141: 
				LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 24);
				break;
			case 142: 
				LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 24);
				break;
			case 143: 
				LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 27);
				break;
			case 144: 
				LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 20);
				break;
			case 145: 
				LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 18);
				break;
			case 146: 
				LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 24);
				break;
			case 147: 
				LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 14);
				break;
			case 148: 
				LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 19);
				break;
			case 149: 
				LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 10);
				break;
			case 150: 
				LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 18);
				break;
			case 151: 
				LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 28);
				break;
			case 152: 
				LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 28);
				break;
			case 153: 
				LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 14);
				break;
			case 154: 
				LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 14);
				break;
			case 253: 
				// Jump and return are stepped over as 5 bytes; their targets are not followed.
				LastEprAddressBeforeNot += 5;
				break;
			case 254: 
				LastEprAddressBeforeNot += 5;
				break;
			case 255: 
				// End byte: the walk stops by catching up with RunEpromAdr.
				LastEprAddressBeforeNot = RunEpromAdr;
				break;
			default: 
				// Any other byte is stepped over one byte at a time.
				LastEprAddressBeforeNot++;
				break;
		}		
	}

    /**
     * Returns the position of the false-branch address field for the contact, comparison or NOT at
     * LastEprAddressBeforeNot, counted from RunEpromAdr. Main calls it when both point at
     * NotNegativeAdr. Other opcodes return RunEpromAdr unchanged.
     */
    static int InstructionGetNotAdr()
    {
        // The opcode is read as a signed byte; all listed opcodes are below 128.
        switch (AlbeVik.PlcEprom[LastEprAddressBeforeNot])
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

    /**
     * Normally-open contact. On a set bit it passes and continues at the +5 address; otherwise it
     * remembers its own address and jumps to the +8 false-branch address.
     */
    static byte BitLogicNO(byte Bit) {
        if (Bit == 1) 
        {
            RunEpromAdr = GetEpromAddress(RunEpromAdr + 5);  
            return 1;               
        }
        else
        {
            // ScanForNot starts its walk from this instruction.
            LastEprAddressBeforeNot = RunEpromAdr;
            RunEpromAdr = GetEpromAddress(RunEpromAdr + 8); 
            return 0;
        } 
    }

    /**
     * Normally-closed contact, the inverse of BitLogicNO: it passes on a clear bit and fails on a
     * set one.
     */
    static byte BitLogicNC(byte bit)
    {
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

    /**
     * Writes 1 to the bit at +1. Skipping this instruction does not clear the bit.
     */
    static void BitLogicSet()
    {
        RegAdrMake(RunEpromAdr + 1); 
        SetBitValue(1); 
        RunEpromAdr = GetEpromAddress(RunEpromAdr + 5); 
        return;
    }

    /**
     * Writes 0 to the bit at +1. Skipping this instruction leaves the bit unchanged.
     */
    static void BitLogicReset()
    {
        RegAdrMake(RunEpromAdr + 1);
        SetBitValue(0);
        RunEpromAdr = GetEpromAddress(RunEpromAdr + 5);
        return;
    }

    /**
     * Writes 1 every time it runs. InstructionLength writes 0 when the rung skips it, so the bit
     * follows the rung.
     */
    static void BitLogicOutput()
    {
        RegAdrMake(RunEpromAdr + 1);
        SetBitValue(1);
        RunEpromAdr = GetEpromAddress(RunEpromAdr + 5);
        return;
    }

    /**
     * Rising-edge detector with input at +1 and memory at +5. It passes for one execution when the
     * input is 1 and the memory was 0. Trace: input 0 clears the memory and fails; input 1 sets
     * the memory and passes; input still 1 fails.
     */
    static byte BitLogicP()
    {
        if (GetBitValue(RunEpromAdr + 1) == 0) 
        { 
            RegAdrMake(RunEpromAdr + 5); 
            SetBitValue(0);     
            // On failure, the flag at +15 picks where the reset walk starts: +12 skips straight to
            // the target, +9 visits the following instructions.
            if (AlbeVik.PlcEprom[RunEpromAdr + 15] != 1) 
                LastEprAddressBeforeNot = GetEpromAddress(RunEpromAdr + 12);
            else 
                LastEprAddressBeforeNot = GetEpromAddress(RunEpromAdr + 9); 

            RunEpromAdr = GetEpromAddress(RunEpromAdr + 12);  
            return 0;
        } 
        // The input is 1 here, so a clear memory bit means this is the first execution since the
        // input rose.
        if (GetBitValue(RunEpromAdr + 5) == 0) 
        {
            RegAdrMake(RunEpromAdr + 5); 
            SetBitValue(1);    
            RunEpromAdr = GetEpromAddress(RunEpromAdr + 9);
            return 1;    
        }
        else
        {
            if (AlbeVik.PlcEprom[RunEpromAdr + 15] != 1)
                LastEprAddressBeforeNot = GetEpromAddress(RunEpromAdr + 12);
            else 
                LastEprAddressBeforeNot = GetEpromAddress(RunEpromAdr + 9); 

            RunEpromAdr = GetEpromAddress(RunEpromAdr + 12);
            return 0;
        }
    }

    /**
     * Positive trigger on the memory bit at +1. It passes once, setting the memory, and fails
     * while the memory stays set. InstructionLength clears it when the rung skips this
     * instruction, so it passes again on the next rising rung.
     */
    static byte BitLogicPTrig(byte bit)
    {
        if (bit == 0) 
        {
            RegAdrMake(RunEpromAdr + 1); 
            SetBitValue(1);       
            RunEpromAdr = GetEpromAddress(RunEpromAdr +5);
            return 1;
        }
        else
        {
            // The flag at +11 selects where the walk starts, as for contacts.
            if (AlbeVik.PlcEprom[RunEpromAdr + 11] != 1) 
                LastEprAddressBeforeNot = GetEpromAddress(RunEpromAdr + 8);
            else 
                LastEprAddressBeforeNot = GetEpromAddress(RunEpromAdr + 5);

            RunEpromAdr = GetEpromAddress(RunEpromAdr + 8);
            return 0;
        }
    }

    /**
     * Falling-edge detector with input at +1 and memory at +5. While the input is 1 the memory is
     * held at 0 and the contact fails. The first execution with the input 0 sets the memory and
     * passes; later ones fail.
     */
    static byte BitLogicN()
    {
        if (GetBitValue(RunEpromAdr + 1) != 0) 
        { 
            RegAdrMake(RunEpromAdr + 5); 
            SetBitValue(0);     
            if (AlbeVik.PlcEprom[RunEpromAdr + 15] !=1) 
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
            if (AlbeVik.PlcEprom[RunEpromAdr + 15] != 1) 
                LastEprAddressBeforeNot = GetEpromAddress(RunEpromAdr + 12);
            else 
                LastEprAddressBeforeNot = GetEpromAddress(RunEpromAdr + 9); 
            RunEpromAdr = GetEpromAddress(RunEpromAdr + 12);
            return 0;
        }
    }

    /**
     * Sets the memory bit and always fails, and Main follows with ScanForNot. The falling-edge
     * pulse comes from InstructionLength when the rung later skips this instruction.
     */
    static void BitLogicNTrig()
    {
        RegAdrMake(RunEpromAdr + 1);
        SetBitValue(1);       
        if (AlbeVik.PlcEprom[RunEpromAdr + 11] != 1) 
            LastEprAddressBeforeNot = GetEpromAddress(RunEpromAdr + 8);
        else
            LastEprAddressBeforeNot = GetEpromAddress(RunEpromAdr + 5); 

        RunEpromAdr = GetEpromAddress(RunEpromAdr +8);
        return;
    }

    /**
     * The bit at +5 takes priority: if it is set, the output at +9 is reset. Otherwise a set bit
     * at +1 sets the output. With both clear the output is left as it is.
     */
    static void BitLogicSetReset()
    {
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

    /**
     * Same priority as BitLogicSetReset with the actions swapped: the bit at +5 sets the output at
     * +9, and the bit at +1 clears it.
     */
    static void BitLogicResetSet()
    {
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

    /**
     * Sets a run of bits starting at the +1 address, with the count at +5 capped at 1024. Example:
     * start byte 10, bit 6, count 3 sets bits 10.6, 10.7 and 11.0.
     */
    static void BitLogicSetBF()
    {
        long ReadValue = GetUnSigValue(RunEpromAdr + 5);
        if (ReadValue != 0) 
        {
            if (ReadValue > 1024) 
                ReadValue = 1024;

            RegAdrMake(RunEpromAdr + 1); 
            // A constant function-block parameter cannot be written, so nothing is done for it.
            if (TempConstant == (byte)(0xFF)) 
            {
                for(int i=0; i<ReadValue; i++)
                {
                    // Bits at byte 3072 or beyond are not written, though the loop still runs
                    // through its count.
                    if (RegStartByteAdr < 3072) 
                    {
                        SetBitValue(1); 
                        // Stops at once if the write raised a program error.
                        if (AlbeVik.PrgErr != 0) 
                            return;

                        // The bit index wraps from 7 to 0 and moves on to the next byte.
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
        // Continues at the next address at +10, whether or not any bit was written.
        RunEpromAdr = GetEpromAddress(RunEpromAdr + 10);
        return;
    }

    /**
     * Clears a run of bits in the same way that BitLogicSetBF sets them, with the same 1024 cap
     * and byte-3072 bound.
     */
    static void BitLogicResetBF()
    {
        long ReadValue = GetUnSigValue(RunEpromAdr + 5);
        if (ReadValue != 0) 
        {
            if (ReadValue >1024) 
                ReadValue = 1024;

            RegAdrMake(RunEpromAdr + 1); 
            if (TempConstant == (byte)(0xFF)) 
            {
                for(int i=0; i<ReadValue; i++)
                {
                    if (RegStartByteAdr < 3072) 
                    {
                        SetBitValue(0); 
                        if (AlbeVik.PrgErr != 0) 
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

    /**
     * Unsigned equality of the two operands from GetUnSigValueTwo. Values are held as long, so
     * 32-bit operands above 2^31 compare as positive numbers.
     */
    static byte EqualUInt()
    {
        GetUnSigValueTwo();
        if (UnSigVariable1 == UnSigVariable2) 
        {
            RunEpromAdr = GetEpromAddress(RunEpromAdr + 9);
            return 1;
        }
        else 
        {
            // The failing comparison's own address starts the reset walk, and the +12 field is its
            // false-branch target.
            LastEprAddressBeforeNot = RunEpromAdr;
            RunEpromAdr = GetEpromAddress(RunEpromAdr + 12);
            return 0;
        }
    }

    /**
     * Passes when the unsigned operands differ.
     */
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

    /**
     * Passes when the first operand is at least the second, so 5 >= 5 passes.
     */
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

    /**
     * Passes when the first unsigned operand is at most the second.
     */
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

    /**
     * Strictly greater, so 5 > 5 fails and takes the false branch.
     */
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

    /**
     * Strictly less for unsigned operands.
     */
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

    /**
     * Signed equality on the ints from GetSigValueTwo. A byte 0xFF reads as -1 and equals a
     * constant FF FF FF FF.
     */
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

    /**
     * Passes when the signed operands differ.
     */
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

    /**
     * Signed >=, so -1 >= -2 passes.
     */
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

    /**
     * Signed <= on ints.
     */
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

    /**
     * Signed >. Unlike the unsigned form, FF FF FF FF (-1) is less than 1 here.
     */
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

    /**
     * Signed < on ints.
     */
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

    /**
     * Exact float equality: 0.0 equals -0.0, and NaN equals nothing, so a NaN operand takes the
     * false branch.
     */
    static byte EqualFInt()
    {
        GetFloatValueTwo();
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

    /**
     * Float not-equal, the only float comparison that a NaN operand passes.
     */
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

    /**
     * Float >=; a NaN operand fails.
     */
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

    /**
     * Float <=; a NaN operand fails.
     */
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

    /**
     * Float >; a NaN operand fails.
     */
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

    /**
     * Float <; a NaN operand fails.
     */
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

    /**
     * Converts the signed operand at +1 to float and stores it at +4. Ints beyond 2^24 are
     * rounded: 16777217 becomes 16777216.0.
     */
    static void SIntToFloat()
    {
        int IntNumber;
        float FloatNumber;       

        AddressLengthAnalysis(RunEpromAdr + 1); 
        IntNumber = GetSigValueFromVar(); 

        FloatNumber = IntNumber;

        AddressLengthAnalysis(RunEpromAdr + 4); 
        SetFloat(FloatNumber); 

        RunEpromAdr = GetEpromAddress(RunEpromAdr + 7); 
        return;
    }

    /**
     * Converts float to signed int by Java cast. It truncates toward zero (2.9 gives 2, -2.9 gives
     * -2), NaN gives 0, and out-of-range values saturate at the int limits.
     */
    static void FloatToSInt()
    {
        int IntNumber;
        float FloatNumber;        

        AddressLengthAnalysis(RunEpromAdr + 1); 
        FloatNumber = GetFloat(); 

        IntNumber = (int)FloatNumber;

        AddressLengthAnalysis(RunEpromAdr + 4); 
        SetSigTarget(IntNumber); 

        RunEpromAdr = GetEpromAddress(RunEpromAdr + 7);
        return;
    }

    /**
     * Converts the unsigned operand to float. The long source keeps 32-bit values above 2^31
     * positive, so 4294967295 becomes 4.2949673E9.
     */
    static void UIntToFloat()
    {
        long UIntNumber;
        float FloatNumber;

        AddressLengthAnalysis(RunEpromAdr + 1); 
        UIntNumber = GetUnSigValueFromVar(); 

        FloatNumber = UIntNumber;

        AddressLengthAnalysis(RunEpromAdr + 4); 
        SetFloat(FloatNumber); 

        RunEpromAdr = GetEpromAddress(RunEpromAdr + 7);
        return;
    }

    /**
     * Converts float to unsigned by a (long) cast, which truncates toward zero: 3.7 gives 3.
     */
    static void FloatToUInt()
    {
        long UIntNumber;
        float FloatNumber;      

        AddressLengthAnalysis(RunEpromAdr + 1); 
        FloatNumber = GetFloat(); 

        UIntNumber = (long)FloatNumber;

        AddressLengthAnalysis(RunEpromAdr + 4); 
        SetUnSigTarget(UIntNumber); 

        RunEpromAdr = GetEpromAddress(RunEpromAdr + 7);
        return;
    }

    /**
     * Parses a string from the +6 operand into the +9 operand, using the format code at +1. The
     * next address is at +12.
     */
    static void StrVal()
    {

        String TempString;


        short i;
 

        // The source is decoded first. Reading the format code may overwrite the shared address
        // fields, so the destination is decoded only right before each write.
        AddressLengthAnalysis(RunEpromAdr + 6); 

        try
        {
            // Nothing is parsed when the source is a constant function-block parameter.
            if (TempConstant == (byte)0xFF) 
            {
                TempString = "";
                // Read up to 10 characters; a zero byte ends the string
                for (i = 0; i < 10; i++) 
                {
                    // At most 10 characters are read. Setting i to 11 ends the loop at the first
                    // zero byte.
                    if (DataBlockNo != 0) 
                    {
                        if (Helper.GetDbSigByte(DataBlockNo, RegStartByteAdr) != 0) 
                            TempString = TempString + String.valueOf((char)Helper.GetDbSigByte(DataBlockNo, RegStartByteAdr));
                        else
                            i = 11;
                    }
                    else 
                    {
                        if (AlbeVik.PlcIO[RegStartByteAdr] != 0) 
                            TempString = TempString + String.valueOf((char)AlbeVik.PlcIO[RegStartByteAdr]);
                        else
                            i = 11;
                    }
                    RegStartByteAdr++;
                } 

                // An empty string writes 0.
                if (!"".equals(TempString)) 
                    switch ((int)GetUnSigValue(RunEpromAdr + 1)) 
                    {
                        // Format 1 is decimal unsigned: "123" gives 123.
                        case 1:
                            AddressLengthAnalysis(RunEpromAdr + 9); 
                            SetUnSigTarget(Long.parseLong(TempString, 10)); 
                            break;
                        // Format 2 is decimal signed via Integer.parseInt: "-5" gives -5.
                        case 2:
                            AddressLengthAnalysis(RunEpromAdr + 9); 
                            SetSigTarget(Integer.parseInt(TempString)); 
                            break;
                        // Format 3 uses Float.parseFloat: "1.5" gives 1.5.
                        case 3:
                            AddressLengthAnalysis(RunEpromAdr + 9); 
                            SetFloat(Float.parseFloat(TempString)); 
                            break;
                        // Formats 4 and 5 parse base 16: "1A" gives 26.
                        case 4:
                            AddressLengthAnalysis(RunEpromAdr + 9); 
                            SetUnSigTarget(Long.parseLong(TempString, 16)); 
                            break;
                        case 5:
                            AddressLengthAnalysis(RunEpromAdr + 9); 
                            SetUnSigTarget(Long.parseLong(TempString, 16)); 
                            break;
                        // For any other format, exactly "true" or "True" gives 1 and everything
                        // else gives 0.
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
            // A parse failure such as NumberFormatException writes 0 to the destination.
            AddressLengthAnalysis(RunEpromAdr + 9); 
            SetUnSigTarget(0);
        }  
        RunEpromAdr = GetEpromAddress(RunEpromAdr + 12);
        return;
    }

    /**
     * Formats the +6 operand as text into the destination at +9, one character per byte followed
     * by a zero byte. The format codes at +1 match StrVal's, and the next address is at +12.
     */
    static void ValStr()
    {
        String str;
        try
        {
            // The destination is checked first, so a constant target writes nothing. It is decoded
            // again after the source, because reading the source overwrites the shared fields.
            Network.AddressLengthAnalysis(Network.RunEpromAdr + 9);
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
                    // Formats 4 and 5 produce the same decimal text as format 1 here.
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
                    // For any other format, a nonzero signed value writes "true" and 0 writes
                    // "false".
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
                Network.AddressLengthAnalysis(Network.RunEpromAdr + 9);
                // Forced to byte width so each character takes one byte. Value 42 in format 1
                // writes '4', '2' and 0, three bytes in all. No upper length limit is applied.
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
            // On an exception the destination gets 0 if it is writable.
            Network.AddressLengthAnalysis(Network.RunEpromAdr+9);
            if (Network.TempConstant == (byte)0xFF)
            {
                Network.SetUnSigTarget(0);
            }
        }
        Network.RunEpromAdr = Network.GetEpromAddress(Network.RunEpromAdr + 12);
    }

    /**
     * The flag at +7 decides the reset walk. If it is not 1, the walk starts at the +4 address,
     * which equals the new RunEpromAdr, so nothing is reset. If it is 1, the walk starts at the +1
     * address, and ScanForNot in Main resets everything up to the +4 address.
     */
    static void NotFunc()
    {
        if (AlbeVik.PlcEprom[Network.RunEpromAdr + 7] != 0x01) { Network.LastEprAddressBeforeNot = Network.GetEpromAddress(Network.RunEpromAdr + 4); }
        else { Network.LastEprAddressBeforeNot = Network.GetEpromAddress(Network.RunEpromAdr + 1); }
        Network.RunEpromAdr = Network.GetEpromAddress(Network.RunEpromAdr + 4);
    }

    /**
     * Activates PWM channel +1. The duty in percent at +2 is clamped to 0..100 and the period at
     * +7 to at least 100. The output bit at +12 is 1 while the channel's PwmValue is below duty ×
     * period / 100. The next address is at +16.
     */
    static void PwmFunc()
    {
        AlbeVik.PwmActive[Helper.UByteToShort(AlbeVik.PlcEprom[Network.RunEpromAdr + 1])] = 0x01;//change pwm No.
        float FloatNumber = Network.GetFloatValue(Network.RunEpromAdr + 2);
        if (FloatNumber > 100) { FloatNumber = 100; }
        if (FloatNumber < 0) { FloatNumber = 0; }
        AlbeVik.PwmSetPeriod[Helper.UByteToShort(AlbeVik.PlcEprom[Network.RunEpromAdr + 1])] = Network.GetUnSigValue(Network.RunEpromAdr + 7);
        if (AlbeVik.PwmSetPeriod[Helper.UByteToShort(AlbeVik.PlcEprom[Network.RunEpromAdr + 1])] < 100) { AlbeVik.PwmSetPeriod[Helper.UByteToShort(AlbeVik.PlcEprom[Network.RunEpromAdr + 1])] = 100; }
        // Example: duty 25 and period 200 give a threshold of 50, so the output is on while
        // PwmValue is below 50.
        FloatNumber *= (AlbeVik.PwmSetPeriod[Helper.UByteToShort(AlbeVik.PlcEprom[Network.RunEpromAdr + 1])] / 100f);
        if (AlbeVik.PwmValue[Helper.UByteToShort(AlbeVik.PlcEprom[Network.RunEpromAdr + 1])] < FloatNumber)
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
     * Saturating unsigned add, clamped to the destination's width: 200 + 100 into a byte gives
     * 255.
     */
    static void AddUInt()//add UDInt
    {
        Network.GetUnSigValueTwo();//GetValue
        // The destination is decoded after both reads, because the clamp uses the destination's
        // RegByteLength.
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
     * Unsigned subtract floored at 0: 5 - 7 gives 0, and equal operands also give 0. Both operands
     * are separate 5-byte fields.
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
     * The product of two unsigned 32-bit values can exceed Long.MAX_VALUE. A wrap to a negative
     * number is treated as overflow before the width clamp.
     */
    static void MulUInt()//multiplication 
    {
        Network.GetUnSigValueTwo();
        Network.AddressLengthAnalysis(Network.RunEpromAdr + 9);
        long Total = Network.UnSigVariable1 * Network.UnSigVariable2;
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
     * Unsigned division that truncates (7 / 2 = 3); a zero divisor stores 0.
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
     * Adds the +1 operand to the variable at +6 and writes the sum back to that variable,
     * saturating at its width: 250 + 10 in a byte gives 255.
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
     * Subtracts the +1 operand from the variable at +6 in place, floored at 0: 3 - 5 gives 0.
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
     * Clamps the +1 input between the low limit at +4 and the high limit at +9, into +14. The low
     * limit is tested first, so with low 10 and high 20, an input of 5 gives 10 and 25 gives 20.
     */
    static void LimitUInt()//limits
    {
        // The limits are read before the input is decoded, because their own reads could overwrite
        // the decoded fields.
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
     * Decodes packed BCD from +1 into binary at +4, using the source width and taking Temp[3] as
     * the lowest byte: 0x42 gives 42, and 0x1234 gives 1234.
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
        // The destination is decoded only after the source width has been used above.
        Network.AddressLengthAnalysis(Network.RunEpromAdr + 4);
        Network.SetUnSigTarget(Value);
        Network.RunEpromAdr = Network.GetEpromAddress(Network.RunEpromAdr + 7);
    }

    /**
     * Packs the unsigned +1 value into BCD, two digits per byte. 42 gives 0x42. For a word, 1234
     * splits into 12, which becomes 0x12 shifted up 8 bits, and 34, which becomes 0x34, giving
     * 0x1234.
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
     * Signed add done in long, so the sum cannot wrap before it is clamped to the destination's
     * range: 100 + 50 into a byte gives 127.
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
     * Signed subtract with separate 5-byte operands at +1 and +6, clamped like AddSInt: -100 - 50
     * into a byte gives -128.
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
     * The product of two ints always fits in a long, so the clamp sees the exact value: 300 × 300
     * into a word gives 32767.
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
     * Signed division truncating toward zero (-7 / 2 = -3); a zero divisor stores 0.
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
     * Adds the +1 operand to the variable at +6 in place, clamped to the variable's signed range:
     * 120 + 20 in a byte gives 127.
     */
    static void IncSInt()//add (value of next number --> int)
    {
        long Value = Network.GetSigValue(Network.RunEpromAdr + 1);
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
     * The variable at +6 minus the +1 operand, clamped: -120 - 20 in a byte gives -128.
     */
    static void DecSInt()//subtraction(value of next number --> int)
    {
        long Value = Network.GetSigValue(Network.RunEpromAdr + 1);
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
     * Signed clamp with the same order as LimitUInt: the low limit is tested first, then the high
     * one.
     */
    static void LimitInt()//limits
    {
        long LowLimit = Network.GetSigValue(Network.RunEpromAdr + 4);
        long HighLimit = Network.GetSigValue(Network.RunEpromAdr + 9);
        Network.AddressLengthAnalysis(Network.RunEpromAdr + 1);
        long Value = Network.GetSigValueFromVar();
        if (Value < LowLimit) { Value = LowLimit; }
        else if (Value > HighLimit) { Value = HighLimit; }
        Network.AddressLengthAnalysis(Network.RunEpromAdr + 14);
        Network.SetSigTarget((int)Value);
        Network.RunEpromAdr = Network.GetEpromAddress(Network.RunEpromAdr + 17);
    }

    /**
     * Float arithmetic is not clamped; overflow gives infinity by IEEE rules.
     */
    static void AddFloat()
    {
        Network.GetFloatValueTwo();
        Network.AddressLengthAnalysis(Network.RunEpromAdr + 9);
        float Total = Network.FloatVariable1 + Network.FloatVariable2;
        Network.SetFloat(Total);
        Network.RunEpromAdr = Network.GetEpromAddress(Network.RunEpromAdr + 12);
    }

    /**
     * The operands at +1 and +6 each carry their own constant flag, and the destination is at +11.
     */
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
     * A zero divisor, including -0.0, stores 0 instead of an infinity.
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
     * Float clamp. A NaN input fails both tests and passes through unchanged.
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
     * Reads the +1 operand as signed at its own width and writes it at the destination's width. A
     * narrower destination keeps only the low bytes: 0x1234 into a byte gives 0x34.
     */
    static void MoveBWD()
    {
        int ReadValue = Network.GetSigValue(Network.RunEpromAdr + 1);
        Network.AddressLengthAnalysis(Network.RunEpromAdr + 6);
        Network.SetSigTarget(ReadValue);
        Network.RunEpromAdr = Network.GetEpromAddress(Network.RunEpromAdr + 9);
    }

    /**
     * Copies a block from +1 to +9 byte by byte. The element count at +4 is capped at 1024, scaled
     * by the source width, and then capped again at 1024 bytes.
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
                // Example: 300 words are 600 bytes, and 300 double words are 1200 bytes, which are
                // cut to 1024.
                if (Network.RegByteLength == 2)
                {
                    ReadValue = ReadValue * 2;
                }
                else if (Network.RegByteLength == 3)
                {
                    ReadValue = ReadValue * 4;
                }
                if (ReadValue > 1024L) { ReadValue = 1024L; }
                // The source position is saved, because decoding the destination overwrites the
                // shared fields.
                int RegStartByteAdrSource = Network.RegStartByteAdr;
                short DataBlockNoSource = Network.DataBlockNo;
                Network.AddressLengthAnalysis(Network.RunEpromAdr + 9);
                if (Network.TempConstant == (byte)0xFF)
                {
                    // The copy uses byte width, whatever length the destination declares.
                    Network.RegByteLength = 1;
                    if (DataBlockNoSource != 0)
                    {                
                        for(int ifor = 0; ifor < ReadValue; ifor++)
                        {
                            // Destination bytes from 3072 on are not written.
                            if (Network.RegStartByteAdr < 3072)
                            {
                                Network.SetSigTarget(Helper.GetDbSigByte(DataBlockNoSource, RegStartByteAdrSource + ifor));
                                if(AlbeVik.PrgErr!=0)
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
                                Network.SetSigTarget(AlbeVik.PlcIO[RegStartByteAdrSource + ifor]);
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
     * Writes the +1 value into a run of destination elements at +11. The count at +6 is capped so
     * the run covers at most 1024 bytes: 1024 bytes, 512 words or 256 double words.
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
                    // Elements that would reach byte 3072 or beyond are skipped.
                    if (Network.RegStartByteAdr + Length <= 3072)
                    {
                        Network.SetUnSigTarget(SetValue);
                        if(AlbeVik.PrgErr!=0)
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

    /**
     * Reads element Index (+1) of the array at +6 into +9. The byte offset is Index times the
     * element width, so index 5 of a word array at byte 100 reads byte 110.
     */
    static void FieldRead() {
        // The index is read first, because as an address operand it would overwrite the fields
        // that the array decode sets.
        long Index = Network.GetUnSigValue(RunEpromAdr + 1);
        Network.AddressLengthAnalysis(RunEpromAdr + 6);
        if (TempConstant == -1) {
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
                // In a data block only start offsets below 1024 are read; otherwise nothing is
                // written.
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
                    // The destination is decoded only after the read, since it replaces the
                    // array's address in the shared fields.
                    Network.AddressLengthAnalysis(RunEpromAdr + 9);
                    Network.SetSigTarget(ReadValue);
                }
            } else {
                // Without a data block number the operand lies in the PlcIO image. Only elements
                // that end below 3072 (widths 1, 2 and 4 for RegByteLength 1, 2 and 3) are read
                // here, which keeps the access out of the timer (3072) and counter (3328) status
                // areas.
                if (RegStartByteAdr + (1 << (Network.RegByteLength - 1)) <= 3072) {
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
        RunEpromAdr = GetEpromAddress(RunEpromAdr + 12);
    }

    /**
     * Writes the +6 value into element Index (+1) of the array at +11, with the same offset rule
     * and bounds as FieldRead. A constant target raises diagnostic 15 through SetSigTarget.
     */
    static void FieldWrite() {
        long Index = Network.GetUnSigValue(RunEpromAdr + 1);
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
            if (RegStartByteAdr + (1 << (Network.RegByteLength - 1)) <= 3072) {
                Network.SetSigTarget(SetValue);
            }
        }
        RunEpromAdr = GetEpromAddress(RunEpromAdr + 14);
    }

    /**
     * Up counter n (+1) with preset at +2, clock bit at +7 and count at +11. Status byte bits:
     * 0x01 preset reached, 0x02 initialized, 0x04 clock latch. A status of 0 means not
     * initialized, and the count is then zeroed.
     */
    static void CounterUp() {
        int CounterNo = Helper.UByteToShort(AlbeVik.PlcEprom[RunEpromAdr + 1]);
        // bit 0x04 stays set while the clock is high, so only a rising edge counts
        int Lock = Helper.UByteToShort(AlbeVik.PlcIO[3328 + CounterNo]) & 4;
        int Clock = Network.GetBitValue(RunEpromAdr + 7);
        long SetValue, ReadValue;
        if (AlbeVik.PlcIO[3328 + CounterNo] == 0) {
            AlbeVik.PlcIO[3328 + CounterNo] = 2;
            Network.AddressLengthAnalysis(RunEpromAdr + 11);
            Network.SetUnSigTarget(0);
            ReadValue = 0;
        } else {
            Network.AddressLengthAnalysis(RunEpromAdr + 11);
            ReadValue = Network.GetUnSigValueFromVar();
        }
        // The width is saved because reading the preset may decode another operand and change
        // RegByteLength.
        byte RegByteLengthCpy = Network.RegByteLength;
        SetValue = Network.GetUnSigValue(RunEpromAdr + 2);
        // The reached bit reflects the count before this clock edge.
        if (SetValue > ReadValue) {
            AlbeVik.PlcIO[3328 + CounterNo] &= 0xFE;
        } else {
            AlbeVik.PlcIO[3328 + CounterNo] |= 0x01 + 0x02;
        }
        // Counts only on a rising clock edge, saturating at the count's width. With preset 3 and
        // count 2, the next edge gives 3 and status 0x07.
        if (Clock == 1) {
            if (Lock == 0) {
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
                    AlbeVik.PlcIO[3328 + CounterNo] = 2;
                }
                AlbeVik.PlcIO[3328 + CounterNo] |= 0x04;
                Network.AddressLengthAnalysis(RunEpromAdr + 11);
                Network.SetUnSigTarget(ReadValue);
            }
        } else {
            // A low clock releases the latch for the next edge.
            AlbeVik.PlcIO[3328 + CounterNo] &= 0xFB;
        }
        RunEpromAdr = GetEpromAddress(RunEpromAdr + 14);
    }

    /**
     * Down counter. On first use the count at +11 is loaded with the +2 preset. Each rising clock
     * edge at +7 lowers it, and at 0 the status becomes 3 (reached and initialized).
     */
    static void CounterDown() {
        int CounterNo = Helper.UByteToShort(AlbeVik.PlcEprom[RunEpromAdr + 1]);
        int Lock = Helper.UByteToShort(AlbeVik.PlcIO[3328 + CounterNo]) & 4;
        int Clock = Network.GetBitValue(RunEpromAdr + 7);
        long SetValue, ReadValue;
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
        // Already at 0: the count stays, the status is 3, and only the latch follows the clock.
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
                    // With preset 2, the first edge gives 1 (status 0x06) and the second gives 0
                    // (status 0x07).
                    ReadValue--;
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
                // A low clock resets the status to initialized only, which also releases the
                // latch.
                AlbeVik.PlcIO[3328 + CounterNo] = 2;
            }
            RunEpromAdr = GetEpromAddress(RunEpromAdr + 14);
        }
    }

    /**
     * Up/down counter with the up clock at +7 latched in 0x04, the down clock at +11 latched in
     * 0x08, preset at +2 and count at +15. Up saturates at the width and down stops at 0. An up
     * edge and a down edge in one execution cancel, unless the up count saturated.
     */
    static void CounterUpDown() {
        int CounterNo = Helper.UByteToShort(AlbeVik.PlcEprom[RunEpromAdr + 1]);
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
                // With count 5 and preset 5, a down edge gives 4 and clears the reached bit.
                if (ReadValue > 0) {
                    ReadValue--;
                }
                if (ReadValue >= SetValue) {
                    AlbeVik.PlcIO[3328 + CounterNo] |= 0x01 + 0x02;
                } else {
                    AlbeVik.PlcIO[3328 + CounterNo] &= 0xFE;
                    AlbeVik.PlcIO[3328 + CounterNo] |= 0x02;
                }
                AlbeVik.PlcIO[3328 + CounterNo] |= 0x08;
                Network.AddressLengthAnalysis(RunEpromAdr + 15);
                Network.SetUnSigTarget(ReadValue);
            }
        } else {
            AlbeVik.PlcIO[3328 + CounterNo] &= 0xF7;
        }
        RunEpromAdr = GetEpromAddress(RunEpromAdr + 18);
    }

    /**
     * On-delay timer n (+1). The first execution loads the +2 preset into TimerSetValue and marks
     * state 1. The output PlcIO[3072 + n] is 1 only while TimerSetValue is 0. TimerSetValue is
     * copied to the +7 operand every time.
     */
    static void TimerOn() {
        int TimerNo = Helper.UByteToShort(AlbeVik.PlcEprom[RunEpromAdr + 1]);
        long SetValue;
        if (AlbeVik.TimerActive[TimerNo] == 0) {
            SetValue = Network.GetUnSigValue(RunEpromAdr + 2);
            AlbeVik.TimerSetValue[TimerNo] = SetValue;
            AlbeVik.TimerActive[TimerNo] = 1;
        } else {
            SetValue = AlbeVik.TimerSetValue[TimerNo];
        }
        if (SetValue == 0) {
            AlbeVik.PlcIO[3072 + TimerNo] = 1;
        } else {
            AlbeVik.PlcIO[3072 + TimerNo] = 0;
        }
        Network.AddressLengthAnalysis(RunEpromAdr + 7);
        Network.SetUnSigTarget(SetValue);
        RunEpromAdr = GetEpromAddress(RunEpromAdr + 10);
    }

    /**
     * While the rung is true, the output is held on, state 3 is marked and the +7 operand is 0.
     * The delay is started by InstructionLength once the rung skips this instruction.
     */
    static void TimerOff() {
        int TimerNo = Helper.UByteToShort(AlbeVik.PlcEprom[RunEpromAdr + 1]);
        AlbeVik.PlcIO[3072 + TimerNo] = 1;
        AlbeVik.TimerActive[TimerNo] = 3;
        Network.AddressLengthAnalysis(RunEpromAdr + 7);
        Network.SetUnSigTarget(0);
        RunEpromAdr = GetEpromAddress(RunEpromAdr + 10);
    }

    /**
     * Pulse timer. It loads the preset with state 4 on first execution and keeps the output on
     * while TimerSetValue is nonzero, so a preset of 0 gives no pulse.
     */
    static void TimerTP() {
        short TimerNo = Helper.UByteToShort(AlbeVik.PlcEprom[RunEpromAdr + 1]);
        long SetValue;
        if (AlbeVik.TimerActive[TimerNo] == 0) {
            SetValue = Network.GetUnSigValue(RunEpromAdr + 2);
            AlbeVik.TimerSetValue[TimerNo] = SetValue;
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

    /**
     * Calls the program block numbered at +1. The address read from +2 is pushed as the resume
     * address, the entry comes from three bytes at PlcSetupEprom[20 + 5 × BlockNo], and Main runs
     * the block. Block 3 uses bytes 35 to 37.
     */
    static void ProgramBlock() throws IOException, InterruptedException {
        BlockNo = Helper.UByteToShort(AlbeVik.PlcEprom[RunEpromAdr + 1]);
        AlbeVik.LastEprAddress[AlbeVik.LastEprIndex] = GetEpromAddress(RunEpromAdr + 2);
        AlbeVik.LastEprIndex++;
        NewAddress = Helper.UByteToShort(AlbeVik.PlcSetupEprom[20 + BlockNo * 5]) << 16
                | Helper.UByteToShort(AlbeVik.PlcSetupEprom[21 + BlockNo * 5]) << 8
                | Helper.UByteToShort(AlbeVik.PlcSetupEprom[22 + BlockNo * 5]);
        // missing block or call nesting too deep
        if ((AlbeVik.PlcSetupEprom[20 + BlockNo * 5] == -1) | (AlbeVik.LastEprIndex > 64)) {
            // Inside the interrupt block (type 1, number 4) the diagnostic names that block, with
            // 4 as first argument when nesting is too deep and 1 otherwise.
            if ((AlbeVik.LastBlockType == 1) & (AlbeVik.LastBlockNumber == 4)) {
                if (AlbeVik.LastEprIndex > 64) {
                    Helper.Diagnostic(4, 4, 2, BlockNo);
                } else {
                    Helper.Diagnostic(1, 4, 2, BlockNo);
                }
            } else {
                // At stack index 1 after the push, the call came from the top level, and the mode
                // byte PlcEprom[1] is passed in the block-number position.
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
            // The called block becomes the current block for diagnostics and for status-block
            // matching.
            AlbeVik.LastBlockType = 2;
            AlbeVik.LastBlockNumber = BlockNo;
            RunEpromAdr = NewAddress;
            // The recursive Main returns after popping this call's entry and restoring RunEpromAdr
            // to the pushed resume address.
            Main();
        }
    }

    /**
     * Copies parameter PrmNo of the call at RunEpromAdr into FbTemp[LastEprIndex][PrmNo] and
     * returns a type code from 0 to 3, or -1. Records are 5 bytes starting at +3, so parameter 2
     * starts at +13.
     */
    static byte GetFbBlockPrm(byte PrmNo) {
        int TempPrmNo;
        int PrmEprIndex = RunEpromAdr + 3 + PrmNo * 5;
        // A first byte of 0 marks an address parameter; any other value is a constant whose low
        // nibble, 1 to 4, gives its kind.
        if (AlbeVik.PlcEprom[(PrmEprIndex)] == 0) {
            // Bit 0x10 of the high address byte means the argument is itself a parameter of the
            // calling block, numbered by byte 3. Its record is copied from the caller's slot at
            // LastEprIndex - 1.
            if ((AlbeVik.PlcEprom[PrmEprIndex + 2] & 0x10) == 0x10) {
                TempPrmNo = AlbeVik.PlcEprom[PrmEprIndex + 3];
                AlbeVik.FbTemp[AlbeVik.LastEprIndex][PrmNo][0] = AlbeVik.FbTemp[AlbeVik.LastEprIndex - 1][TempPrmNo][0];
                AlbeVik.FbTemp[AlbeVik.LastEprIndex][PrmNo][1] = AlbeVik.FbTemp[AlbeVik.LastEprIndex - 1][TempPrmNo][1];
                AlbeVik.FbTemp[AlbeVik.LastEprIndex][PrmNo][2] = AlbeVik.FbTemp[AlbeVik.LastEprIndex - 1][TempPrmNo][2];
                AlbeVik.FbTemp[AlbeVik.LastEprIndex][PrmNo][3] = AlbeVik.FbTemp[AlbeVik.LastEprIndex - 1][TempPrmNo][3];
                AlbeVik.FbTemp[AlbeVik.LastEprIndex][PrmNo][4] = AlbeVik.FbTemp[AlbeVik.LastEprIndex - 1][TempPrmNo][4];
                if (AlbeVik.FbTemp[AlbeVik.LastEprIndex][PrmNo][0] == 0) {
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
                // A plain address is copied as its five bytes; its length bits 0x00, 0x20, 0x40
                // and 0x80 give types 0 to 3.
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
            // A constant keeps only as many value bytes as its kind needs, right-aligned in bytes
            // 1 to 4. The smallest kind is normalized to 0 or 1.
            AlbeVik.FbTemp[AlbeVik.LastEprIndex][PrmNo][0] = AlbeVik.PlcEprom[PrmEprIndex];
            switch (AlbeVik.FbTemp[AlbeVik.LastEprIndex][PrmNo][0] & 0x0F) {
                case 0x01:
                    AlbeVik.FbTemp[AlbeVik.LastEprIndex][PrmNo][1] = 0x00;
                    AlbeVik.FbTemp[AlbeVik.LastEprIndex][PrmNo][2] = 0x00;
                    AlbeVik.FbTemp[AlbeVik.LastEprIndex][PrmNo][3] = 0x00;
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
                    // The largest constant kind keeps all four value bytes.
                    AlbeVik.FbTemp[AlbeVik.LastEprIndex][PrmNo][1] = AlbeVik.PlcEprom[PrmEprIndex + 1];
                    AlbeVik.FbTemp[AlbeVik.LastEprIndex][PrmNo][2] = AlbeVik.PlcEprom[PrmEprIndex + 2];
                    AlbeVik.FbTemp[AlbeVik.LastEprIndex][PrmNo][3] = AlbeVik.PlcEprom[PrmEprIndex + 3];
                    AlbeVik.FbTemp[AlbeVik.LastEprIndex][PrmNo][4] = AlbeVik.PlcEprom[PrmEprIndex + 4];
                    return 0x03;
                default:
                    break;
            }
        }
        // Unrecognized codes return -1, which never matches a declared 2-bit type.
        return -1;
    }

    /**
     * Calls function block BlockNo (+1), whose call carries PrmByteCnt (+2) bytes of 5-byte
     * parameter records. The block's entry comes from PlcSetupEprom[1300 + 5 × BlockNo]. The byte
     * at the entry holds the parameter count, and the next two bytes hold the declared types, two
     * bits each.
     */
    static void FunctionBlock() throws IOException, InterruptedException {
        BlockNo = Helper.UByteToShort(AlbeVik.PlcEprom[RunEpromAdr + 1]);

        // Block not configured (0xFF) or call nesting too deep
        if (AlbeVik.PlcSetupEprom[1300 + BlockNo * (4 + 1)] == -1 | AlbeVik.LastEprIndex + 1 > 64) {
            if (AlbeVik.LastBlockType == 1 & AlbeVik.LastBlockNumber == 4) {
                if (AlbeVik.LastEprIndex + 1 > 64)
                    Helper.Diagnostic(4, 4, 3, BlockNo);
                else Helper.Diagnostic(1, 4, 3, BlockNo);
                return;
            } else {
                // When called from the top level (stack index 0), the mode byte is passed in the
                // block-number position of the diagnostic.
                if (AlbeVik.LastEprIndex == 0) Helper.Diagnostic(1, AlbeVik.PlcEprom[1], 3, BlockNo);
                else if (AlbeVik.LastEprIndex + 1 > 64)
                    Helper.Diagnostic((AlbeVik.LastBlockType) + 3, AlbeVik.LastBlockNumber, 3, BlockNo);
                else Helper.Diagnostic(AlbeVik.LastBlockType, AlbeVik.LastBlockNumber, 3, BlockNo);
                return;
            }
        }


        PrmByteCnt = Helper.UByteToShort(AlbeVik.PlcEprom[RunEpromAdr + 2]);
        NewAddress = (Helper.UByteToShort(AlbeVik.PlcSetupEprom[1300 + (4 + 1) * BlockNo]) << 16) | (Helper.UByteToShort(AlbeVik.PlcSetupEprom[1301 + (4 + 1) * BlockNo]) << 8) | Helper.UByteToShort(AlbeVik.PlcSetupEprom[1302 + (4 + 1) * BlockNo]);
        // A count byte of 0xFF (read as -1) skips the call without entering the block.
        PrmCnt = AlbeVik.PlcEprom[NewAddress];
        if (PrmCnt == -1) {
            RunEpromAdr = GetEpromAddress(RunEpromAdr + 1 + 2 + PrmByteCnt);
            return;
        } else {
            // Example: 15 parameter bytes are 3 records, so PrmCnt must be 3.
            if (PrmByteCnt / (4 + 1) != PrmCnt) {
                Helper.Diagnostic(14, AlbeVik.LastBlockType, AlbeVik.LastBlockNumber, (BlockNo));//Fehlercode verkehrte Anzahl an Parametern
                return;
            }
            // Parameter by Parameter checken
            if ((PrmCnt > 0) && GetFbBlockPrm((byte) 0) != (AlbeVik.PlcEprom[NewAddress + 1] & 0x03)) {
                Helper.Diagnostic(14, AlbeVik.LastBlockType, AlbeVik.LastBlockNumber, BlockNo);
                return;
            }
            if ((PrmCnt > 1) && GetFbBlockPrm((byte) 1) != ((AlbeVik.PlcEprom[NewAddress + 1] >> 2) & 0x03)) {
                Helper.Diagnostic(14, AlbeVik.LastBlockType, AlbeVik.LastBlockNumber, BlockNo);
                return;
            }
            if ((PrmCnt > 2) && GetFbBlockPrm((byte) 2) != ((AlbeVik.PlcEprom[NewAddress + 1] >> 4) & 0x03)) {
                Helper.Diagnostic(14, AlbeVik.LastBlockType, AlbeVik.LastBlockNumber, BlockNo);
                return;
            }
            if ((PrmCnt > 3) && GetFbBlockPrm((byte) 3) != ((AlbeVik.PlcEprom[NewAddress + 1] >> 6) & 0x03)) {
                Helper.Diagnostic(14, AlbeVik.LastBlockType, AlbeVik.LastBlockNumber, BlockNo);
                return;
            }
            if ((PrmCnt > 4) && GetFbBlockPrm((byte) 4) != (AlbeVik.PlcEprom[NewAddress + 2] & 0x03)) {
                Helper.Diagnostic(14, AlbeVik.LastBlockType, AlbeVik.LastBlockNumber, BlockNo);
                return;
            }
            if ((PrmCnt > 5) && GetFbBlockPrm((byte) 5) != ((AlbeVik.PlcEprom[NewAddress + 2] >> 2) & 0x03)) {
                Helper.Diagnostic(14, AlbeVik.LastBlockType, AlbeVik.LastBlockNumber, BlockNo);
                return;
            }
            if ((PrmCnt > 6) && GetFbBlockPrm((byte) 6) != ((AlbeVik.PlcEprom[NewAddress + 2] >> 4) & 0x03)) {
                Helper.Diagnostic(14, AlbeVik.LastBlockType, AlbeVik.LastBlockNumber, BlockNo);
                return;
            }
            if ((PrmCnt > 7) && GetFbBlockPrm((byte) 7) != ((AlbeVik.PlcEprom[NewAddress + 2] >> 6) & 0x03)) {
                Helper.Diagnostic(14, AlbeVik.LastBlockType, AlbeVik.LastBlockNumber, BlockNo);
                return;
            }
        }
        // The block body starts after the count byte and the two type bytes.
        NewAddress = NewAddress + 1 + 2;
        // The resume address is read from the next-address field right after the parameter
        // records.
        AlbeVik.LastEprAddress[AlbeVik.LastEprIndex] = GetEpromAddress(RunEpromAdr + 1 + 2 + PrmByteCnt);
        // After this push, RegAdrMake finds the arguments that GetFbBlockPrm copied into
        // FbTemp[old index] at LastEprIndex - 1.
        AlbeVik.LastEprIndex++;
        AlbeVik.LastBlockType = 3;
        AlbeVik.LastBlockNumber = BlockNo;
        RunEpromAdr = NewAddress;

        Main();
    }

    /**
     * Runs the interrupt block whose entry is stored in PlcSetupEprom[10..12]. The current
     * RunEpromAdr is saved in the current stack slot, so the pop at the end of Main returns to the
     * instruction that was about to run.
     */
    static void InterruptBlock() throws IOException, InterruptedException {
        AlbeVik.LastBlockType = 1;
        AlbeVik.LastBlockNumber = 4;
        AlbeVik.LastEprAddress[AlbeVik.LastEprIndex] = RunEpromAdr;

        NewAddress = ((Helper.UByteToShort(AlbeVik.PlcSetupEprom[10]) << 16) | (Helper.UByteToShort(AlbeVik.PlcSetupEprom[11]) << 8) | Helper.UByteToShort(AlbeVik.PlcSetupEprom[12]));
        // An entry byte of 0xFF means no interrupt block is configured, and nothing is pushed.
        if (AlbeVik.PlcSetupEprom[10] == -1) return;
        AlbeVik.LastEprIndex++;
        RunEpromAdr = NewAddress;
        Main();
        // When a hardware output object is present, outputs are refreshed right after the
        // interrupt block.
        if (Hardware.Output != null) Hardware.SetAllOutput();
    }

    /**
     * Bitwise complement of +1 into +4. The destination width cuts the result, so a byte 0x0F
     * becomes 0xF0.
     */
    static void InverseBWD() {
        AddressLengthAnalysis(RunEpromAdr + 1);
        int IntValue = GetSigValueFromVar();
        IntValue = ~IntValue;
        AddressLengthAnalysis(RunEpromAdr + 4);
        SetSigTarget(IntValue);
        RunEpromAdr = GetEpromAddress(RunEpromAdr + 1 + 3 + 3);

    }

    /**
     * Two-operand layout: first operand at +1, flag at +4, second at +5..+8 or +6, destination at
     * +9 (1+3+2+3) and next address at +12. Both operands are masked to 8 bits before the AND.
     */
    static void AndByte() {
        GetSigValueTwo();
        SigVariable1 &= 0xFF;
        SigVariable2 &= 0xFF;
        int Result = SigVariable1 & SigVariable2;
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

    /**
     * Full 32-bit AND with no masking.
     */
    static void AndDWord() {
        GetSigValueTwo();
        int Result = SigVariable1 & SigVariable2;
        AddressLengthAnalysis(RunEpromAdr + 1 + 3 + 2 + 3);
        SetSigTarget(Result);
        RunEpromAdr = GetEpromAddress(RunEpromAdr + 1 + 3 + 2 + 3 + 3);
    }


    /**
     * Same layout as AndByte; 0x0F | 0xF0 gives 0xFF.
     */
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

    /**
     * XOR with the same layout: 0xF0 ^ 0xFF gives 0x0F.
     */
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

    /**
     * Shift counts outside 0..7 become 7, so 0x80 shifted right by 9 gives 0x01.
     */
    static void ShRByte() {
        GetSigValueTwo();
        if (SigVariable2 > 7 | SigVariable2 < 0) SigVariable2 = 7;
        SigVariable1 &= 0xFF;
        // Logical shift; the operand is already masked to 8 bits.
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

    /**
     * The logical shift keeps zeros coming in for negative values: -8 >>> 1 gives 0x7FFFFFFC.
     */
    static void ShRDWord() {
        GetSigValueTwo();
        if (SigVariable2 > 31 | SigVariable2 < 0) SigVariable2 = 31;
        int Result = SigVariable1 >>> SigVariable2;
        AddressLengthAnalysis(RunEpromAdr + 1 + 3 + 2 + 3);
        SetSigTarget(Result);
        RunEpromAdr = GetEpromAddress(RunEpromAdr + 1 + 3 + 2 + 3 + 3);
    }

    /**
     * Bits shifted above the destination width are dropped when stored: 0x81 << 1 into a byte
     * gives 0x02.
     */
    static void ShLByte() {
        GetSigValueTwo();
        if (SigVariable2 > 7 | SigVariable2 < 0) SigVariable2 = 7;
        SigVariable1 &= 0xFF;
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
        // The count is already limited to 31, within the 5 bits Java uses for int shifts.
        int Result = SigVariable1 << SigVariable2;
        AddressLengthAnalysis(RunEpromAdr + 1 + 3 + 2 + 3);
        SetSigTarget(Result);
        RunEpromAdr = GetEpromAddress(RunEpromAdr + 1 + 3 + 2 + 3 + 3);
    }


    /**
     * Rotates right one bit per pass, moving bit 0 into bit 7: 0x01 rotated by 1 gives 0x80.
     */
    static void RORByte() {
        GetSigValueTwo();
        if (SigVariable2 > 7 | SigVariable2 < 0) SigVariable2 = 7;
        SigVariable1 &= 0xFF;
        int bit;
        int ifor;
        for (ifor = 0; ifor < SigVariable2; ifor++) {
            bit = SigVariable1 & 0x1;
            SigVariable1 = SigVariable1 >>> 1;
            if (bit == 1) SigVariable1 |= 0x80;
            else SigVariable1 &= 0x7F;
        }
        AddressLengthAnalysis(RunEpromAdr + 1 + 3 + 2 + 3);
        SetSigTarget(SigVariable1);
        RunEpromAdr = GetEpromAddress(RunEpromAdr + 1 + 3 + 2 + 3 + 3);
    }

    /**
     * Word rotate: bit 0 moves into bit 15, so 0x0001 by 1 gives 0x8000.
     */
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

    /**
     * Double-word rotate: bit 0 moves into bit 31, and >>> keeps the sign bit from spreading.
     */
    static void RORDWord() {
        GetSigValueTwo();
        if (SigVariable2 > 31 | SigVariable2 < 0) SigVariable2 = 31;
        int bit;
        int ifor;
        for (ifor = 0; ifor < SigVariable2; ifor++) {
            bit = SigVariable1 & 0x1;
            SigVariable1 = SigVariable1 >>> 1;
            if (bit == 1) SigVariable1 |= 0x80000000;
            else SigVariable1 &= 0x7FFFFFFF;
        }
        AddressLengthAnalysis(RunEpromAdr + 1 + 3 + 2 + 3);
        SetSigTarget(SigVariable1);
        RunEpromAdr = GetEpromAddress(RunEpromAdr + 1 + 3 + 2 + 3 + 3);
    }


    /**
     * Rotates left, moving bit 7 into bit 0: 0x81 rotated by 1 gives 0x03 in a byte destination,
     * and by 2 gives 0x06.
     */
    static void ROLByte() {
        GetSigValueTwo();
        if (SigVariable2 > 7 | SigVariable2 < 0) SigVariable2 = 7;
        SigVariable1 &= 0xFF;
        int ifor;
        int bit;
        for (ifor = 0; ifor < SigVariable2; ifor++) {
            bit = SigVariable1 & 0x80;
            SigVariable1 = SigVariable1 << 1;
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

    /**
     * 0x80000000 is negative as an int, so the carried bit is tested against Integer.MIN_VALUE.
     */
    static void ROLDWord() {
        GetSigValueTwo();
        if (SigVariable2 > 31 | SigVariable2 < 0) SigVariable2 = 31;
        int ifor;
        int bit;
        for (ifor = 0; ifor < SigVariable2; ifor++) {
            bit = SigVariable1 & 0x80000000;
            SigVariable1 = SigVariable1 << 1;
            if (bit == Integer.MIN_VALUE) SigVariable1 |= 0x1;
            else SigVariable1 &= 0xFFFFFFFE;
        }
        AddressLengthAnalysis(RunEpromAdr + 1 + 3 + 2 + 3);
        SetSigTarget(SigVariable1);
        RunEpromAdr = GetEpromAddress(RunEpromAdr + 1 + 3 + 2 + 3 + 3);
    }


    /**
     * -128 is raised to -127 first, so the negation fits a byte: -128 gives 127.
     */
    static void NegSByte() {
        AddressLengthAnalysis(RunEpromAdr + 1);
        int ReadValue = GetSigValueFromVar();
        if (ReadValue == -128) ReadValue += 1;
        ReadValue = ReadValue * (-1);
        AddressLengthAnalysis(RunEpromAdr + 1 + 3);
        SetSigTarget(ReadValue);
        RunEpromAdr = GetEpromAddress(RunEpromAdr + 3 + 3 + 1);
    }

    static void NegSWord() {
        AddressLengthAnalysis(RunEpromAdr + 1);
        int ReadValue = GetSigValueFromVar();
        if (ReadValue == -32768) ReadValue += 1;
        ReadValue = ReadValue * (-1);
        AddressLengthAnalysis(RunEpromAdr + 1 + 3);
        SetSigTarget(ReadValue);
        RunEpromAdr = GetEpromAddress(RunEpromAdr + 3 + 3 + 1);
    }

    /**
     * Integer.MIN_VALUE has no positive counterpart, so it becomes Integer.MAX_VALUE the same way.
     */
    static void NegSDWord() {
        AddressLengthAnalysis(RunEpromAdr + 1);
        int ReadValue = GetSigValueFromVar();
        if (ReadValue == Integer.MIN_VALUE) ReadValue += 1;
        ReadValue = ReadValue * (-1);
        AddressLengthAnalysis(RunEpromAdr + 1 + 3);
        SetSigTarget(ReadValue);
        RunEpromAdr = GetEpromAddress(RunEpromAdr + 3 + 3 + 1);
    }


    /**
     * Multiplying by -1 also turns 0.0 into -0.0.
     */
    static void NegFloat() {
        AddressLengthAnalysis(RunEpromAdr + 1);
        float ReadValue = GetFloat();
        ReadValue = ReadValue * (-1);
        AddressLengthAnalysis(RunEpromAdr + 1 + 3);
        SetFloat(ReadValue);
        RunEpromAdr = GetEpromAddress(RunEpromAdr + 3 + 3 + 1);
    }

    /**
     * -128 is nudged to -127, so the absolute value 127 survives the byte cast.
     */
    static void AbsSByte() {
        AddressLengthAnalysis(RunEpromAdr + 1);
        int ReadValue = GetSigValueFromVar();
        if (ReadValue == -128) ReadValue += 1;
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

    /**
     * Math.abs(Integer.MIN_VALUE) would stay negative, so the nudge yields MAX_VALUE.
     */
    static void AbsSDWord() {
        AddressLengthAnalysis(RunEpromAdr + 1);
        int ReadValue = GetSigValueFromVar();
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

    /**
     * A negative input gives NaN.
     */
    static void SQRT() {
        AddressLengthAnalysis(RunEpromAdr + 1);
        float ReadValue = GetFloat();
        ReadValue = (float) Math.sqrt(ReadValue);
        AddressLengthAnalysis(RunEpromAdr + 1 + 3);
        SetFloat(ReadValue);
        RunEpromAdr = GetEpromAddress(RunEpromAdr + 3 + 3 + 1);
    }


    /**
     * The angle is in radians, computed in double and narrowed to float.
     */
    static void SIN() {
        AddressLengthAnalysis(RunEpromAdr + 1);
        float ReadValue = GetFloat();
        ReadValue = (float) Math.sin(ReadValue);
        AddressLengthAnalysis(RunEpromAdr + 1 + 3);
        SetFloat(ReadValue);
        RunEpromAdr = GetEpromAddress(RunEpromAdr + 3 + 3 + 1);
    }

    /**
     * An input outside -1..1 gives NaN.
     */
    static void ASIN() {
        AddressLengthAnalysis(RunEpromAdr + 1);
        float ReadValue = GetFloat();
        ReadValue = (float) Math.asin(ReadValue);
        AddressLengthAnalysis(RunEpromAdr + 1 + 3);
        SetFloat(ReadValue);
        RunEpromAdr = GetEpromAddress(RunEpromAdr + 3 + 3 + 1);
    }

/*
 * PLC instruction handlers: trigonometric and logarithmic math, modulo,
 * scaling, PID control with step output, and SPI master transfers.
 */
  static void TAN(){
  	// Radians. The source is at +1, the destination at +4 and the next address at +7, as in the
  	// other single-operand math instructions.
  	float ReadValue;
  	AddressLengthAnalysis(RunEpromAdr+1);
  	ReadValue = GetFloat();
  	ReadValue = (float) Math.tan(ReadValue);
  	AddressLengthAnalysis(RunEpromAdr+4);
  	SetFloat(ReadValue);
  	RunEpromAdr = GetEpromAddress(RunEpromAdr+7);
  	}
  				
  /**
   * The result is in radians, between -π/2 and π/2.
   */
  static void ATAN(){
  	float ReadValue;
  	AddressLengthAnalysis(RunEpromAdr+1);
  	ReadValue = GetFloat();
  	ReadValue = (float) Math.atan(ReadValue);
  	AddressLengthAnalysis(RunEpromAdr+4);
  	SetFloat(ReadValue);
  	RunEpromAdr = GetEpromAddress(RunEpromAdr+7);
  	}
  
  /**
   * Cosine of an angle in radians, computed in double and stored as float.
   */
  static void COS(){
  	float ReadValue;
  	AddressLengthAnalysis(RunEpromAdr+1);
  	ReadValue = GetFloat();
  	ReadValue = (float) Math.cos(ReadValue);
  	AddressLengthAnalysis(RunEpromAdr+4);
  	SetFloat(ReadValue);
  	RunEpromAdr = GetEpromAddress(RunEpromAdr+7);
  	}
  
  /**
   * An input outside -1..1 gives NaN; results lie in 0..π.
   */
  static void ACOS(){
  	float ReadValue;
  	AddressLengthAnalysis(RunEpromAdr+1);
  	ReadValue = GetFloat();
  	ReadValue = (float) Math.acos(ReadValue);
  	AddressLengthAnalysis(RunEpromAdr+4);
  	SetFloat(ReadValue);
  	RunEpromAdr = GetEpromAddress(RunEpromAdr+7);
  	}
    
  
  /**
   * Natural log: 0 gives -Infinity and a negative value gives NaN.
   */
  static void LOGe(){
  	float ReadValue;
  	AddressLengthAnalysis(RunEpromAdr+1);
  	ReadValue = GetFloat();
  	ReadValue = (float) Math.log(ReadValue);
  	AddressLengthAnalysis(RunEpromAdr+4);
  	SetFloat(ReadValue);
  	RunEpromAdr = GetEpromAddress(RunEpromAdr+7);
  	}
  
  /**
   * Large exponents overflow the float: e^100 lies beyond float range and stores Infinity.
   */
  static void EXP(){
  	float ReadValue;
  	AddressLengthAnalysis(RunEpromAdr+1);
  	ReadValue = GetFloat();
  	ReadValue = (float) Math.exp(ReadValue);
  	AddressLengthAnalysis(RunEpromAdr+4);
  	SetFloat(ReadValue);
  	RunEpromAdr = GetEpromAddress(RunEpromAdr+7);
  	}
  
  /**
   * Base-10 log: 1000 gives 3.0, and 0 gives -Infinity.
   */
  static void LOG10(){
  	float ReadValue;
  	AddressLengthAnalysis(RunEpromAdr+1);
  	ReadValue = GetFloat();
  	ReadValue = (float) Math.log10(ReadValue);
  	AddressLengthAnalysis(RunEpromAdr+4);
  	SetFloat(ReadValue);
  	RunEpromAdr = GetEpromAddress(RunEpromAdr+7);
  	}
    
  /**
   * The base is at +1 and the exponent at +6, each a 5-byte operand that may be a constant: 2 and
   * 10 give 1024.0.
   */
  static void EXPT(){
  	float ReadValue1,ReadValue2;
  	ReadValue1 = GetFloatValue(RunEpromAdr+1);
  	ReadValue2 = GetFloatValue(RunEpromAdr+6);
  	ReadValue1 = (float) Math.pow(ReadValue1,ReadValue2);
  	AddressLengthAnalysis(RunEpromAdr+11);
  	SetFloat(ReadValue1);
  	RunEpromAdr = GetEpromAddress(RunEpromAdr+14);
  	}
  		  
  /**
   * Remainder of unsigned operands; a zero divisor stores 0. The clamp only matters when the
   * divisor is wider than the destination: 300 % 1000 into a byte gives 255.
   */
  static void ModUInt()
  	{
    long Divided,Dividing,Remaining;
    Divided = GetUnSigValue(RunEpromAdr+1);
  	Dividing = GetUnSigValue(RunEpromAdr+6);
  	if (Dividing != 0) Remaining = Divided % Dividing;
  	else Remaining = 0;
  	AddressLengthAnalysis(RunEpromAdr+11);
  	switch (RegByteLength)
  	  {
  	  case 1:
  	    if (Remaining > 255) Remaining = 255;
  	    break;
  	  case 2:
  	    if (Remaining > 65535) Remaining = 65535;
  	    break;
  	    
  	  default:
  	    break;
  	  }
  	SetUnSigTarget(Remaining);
  	RunEpromAdr = GetEpromAddress(RunEpromAdr+14);
    }
  
  /**
   * Java's % keeps the dividend's sign: -7 % 3 gives -1, and 7 % -3 gives 1.
   */
  static void ModSInt()
  	{
  	int Divided,Dividing,Remaining;
  	Divided = GetSigValue(RunEpromAdr+1);
  	Dividing = GetSigValue(RunEpromAdr+6);
  	if (Dividing != 0) Remaining = Divided % Dividing;
  	else Remaining = 0;
  	AddressLengthAnalysis(RunEpromAdr+11);
  	switch (RegByteLength)
  	  {
  	  case 1:
  	    if (Remaining > 127) Remaining = 127;
  	    if (Remaining < -128) Remaining = -128;
  	    break;
  	  case 2:
  	    if (Remaining > 32767) Remaining = 32767;
  	    if (Remaining < -32768) Remaining = -32768;
  	    break;
  	  default:
  	    break;
  	  }
  	SetSigTarget(Remaining);
  	RunEpromAdr = GetEpromAddress(RunEpromAdr+14);
  	}
  
  /**
   * Maps the signed input at +1 linearly from InputMin..InputMax (+4, +9) to OutputMin..OutputMax
   * (+14, +19) and stores the float at +24. Input 512 over 0..1023 mapped to 0..100 gives about
   * 50.05.
   */
  static void Scale(){
  	int Input,InputMin,InputMax;
  	float Output,OutputMin,OutputMax;
  	AddressLengthAnalysis(RunEpromAdr+1);
  	// The input is read before the limits, since GetSigValue on an address operand decodes it and
  	// replaces the shared fields.
  	Input = GetSigValueFromVar();
  	InputMin = GetSigValue(RunEpromAdr+4);
  	InputMax = GetSigValue(RunEpromAdr+9);
  	OutputMin = GetFloatValue(RunEpromAdr+14);
  	OutputMax = GetFloatValue(RunEpromAdr+19);
  	// Arithmetic is float from the first multiplication on. Equal input limits divide by zero and
  	// give Infinity or NaN.
  	Output = (Input-InputMin)*(OutputMax-OutputMin)/(InputMax-InputMin) + OutputMin;
  	AddressLengthAnalysis(RunEpromAdr+24);
  	SetFloat(Output);
  	RunEpromAdr = GetEpromAddress(RunEpromAdr+27);
  	}
 
  
  /**
   * PID controller PidNo (+1), enabled by bit +33. It computes only when PidPeriod is 0, and then
   * reloads the period from +25. Setpoint +2, actual +7, Kp +10, Ki +15, Kd +20, output min +37
   * and max +42; the output is written as float to +30.
   */
  static void PID(){
  	int PidNo;
  	float SetPoint, Kp, Ki, Kd;
  	float RealErr, p_term, d_term;
  	float RealValue, SetMax, SetMin;
  	PidNo = Helper.UByteToShort(AlbeVik.PlcEprom[RunEpromAdr+1]);
  	AlbeVik.PidActive[PidNo] = 1;
  	if (0 != GetBitValue(RunEpromAdr+33))
  	  {
  	  if (0 == AlbeVik.PidPeriod[PidNo])
  	    {
          AlbeVik.PidPeriod[PidNo] = GetUnSigValue(RunEpromAdr+25);
          SetPoint = GetFloatValue(RunEpromAdr+2);
  	      Kp = GetFloatValue(RunEpromAdr+10);  // nastavenie regulatora
  	      Ki = GetFloatValue(RunEpromAdr+15);
  	      Kd = GetFloatValue(RunEpromAdr+20);
  		  AddressLengthAnalysis(RunEpromAdr+7);
    	  RealValue = GetFloat();
    	  RealErr = SetPoint-RealValue;
  	      SetMin = GetFloatValue(RunEpromAdr+37);  // maximalna a min. prekrocitelna odchylka
          SetMax = GetFloatValue(RunEpromAdr+42);  // regulatora
  	      // PidError[0] holds the integral sum and PidError[1] the previous error, used by the
  	      // derivative term.
  	      p_term = Kp * RealErr;
  	      d_term = Kd * (RealErr - AlbeVik.PidError[PidNo][1]);
  	      if (p_term + AlbeVik.PidError[PidNo][0] + d_term < SetMax)
  	        {
  	        if (p_term + AlbeVik.PidError[PidNo][0] + d_term > SetMin)  // antireset windup
  	          {
  	      	  AlbeVik.PidError[PidNo][0] += Ki * RealErr;
  	      	  RealValue = p_term + AlbeVik.PidError[PidNo][0] + d_term;
  	          if (RealValue > SetMax) RealValue = SetMax;
  	          if (RealValue < SetMin) RealValue = SetMin;
  	          }
            else RealValue = SetMin;
  	        }
  	      else RealValue = SetMax;
  	      AlbeVik.PidError[PidNo][1]=RealErr;
  	  	  AddressLengthAnalysis(RunEpromAdr+30);
    	  SetFloat(RealValue);
    	  }
  	  }
  	else
  	  {
  	  // Disabled: the integral is set to the present output so the next enabled run starts from
  	  // it. The previous error is zeroed and the period cleared, so computing starts at once.
  	  AddressLengthAnalysis(RunEpromAdr+30);
  	  RealValue = GetFloat();
      AlbeVik.PidError[PidNo][0] = RealValue;
      AlbeVik.PidError[PidNo][1] = 0.0f;
      AlbeVik.PidPeriod[PidNo] = 0L;
  	  }
  	RunEpromAdr = GetEpromAddress(RunEpromAdr+47);
  	}
  
  /**
   * Reads the stored switch time at +71 into UnSigVariable1 and leaves the elapsed milliseconds in
   * UnSigVariable2. The returned current time may be shifted by 1000. A stored time of 0 means the
   * actuator was not running, and the elapsed time is then 0.
   */
  static long CalcPidTime(long CurrentTime)
    {
    AddressLengthAnalysis(RunEpromAdr+71);
    UnSigVariable1 = GetUnSigValueFromVar();
    if (0 != UnSigVariable1)
      {
      if (UnSigVariable1 <= CurrentTime)
        {
        UnSigVariable2 = CurrentTime - UnSigVariable1;
        }
      else if (CurrentTime < 256) 
        {
        // Midnight wrap over a day of 86400000 ms: last 86399900 and now 100 give 200.
        UnSigVariable2 = 86400000 - UnSigVariable1 + CurrentTime;
        }
      else // = prechod
        {
        // The stored time is later than now and now is 256 ms or more, so 1000 ms are added to the
        // current time before subtracting.
        CurrentTime = CurrentTime + 1000;
        UnSigVariable2 = CurrentTime - UnSigVariable1;
        }
      }
    else
      {
      UnSigVariable2 = 0;
      }
    return CurrentTime;
    }
  
  
  /**
   * Estimates the actuator position at +30 as accumulated running time, clamped to the +42
   * maximum, and returns it. It leaves the direction in SigVariable1 (1 up, 2 down, 0 stopped),
   * the limit state in UnSigVariable2 (1 up limit, 2 down limit, 0 none) and the current time in
   * UnSigVariable1.
   */
  static long ActuatorTimeMeasurment(short PidNo)
    {
    long Value;
    byte UpLimit = GetBitValue(RunEpromAdr+55);
    byte DownLimit = GetBitValue(RunEpromAdr+59);
    // Time of day in ms, built from PlcEprom bytes 6, 7 and 8 weighted 3600, 60 and 1 seconds,
    // plus MilliSecond.
    long CurrentTime = ((AlbeVik.PlcEprom[6]*3600+AlbeVik.PlcEprom[7]*60+AlbeVik.PlcEprom[8])*1000+AlbeVik.MilliSecond);
    SigVariable1 = 0;
    // Hitting a limit switch resets the estimated position exactly: the up limit gives the maximum
    // and the down limit gives 0. This removes drift in the timed estimate. Only a run away from
    // the limit counts as a running direction there.
    if (UpLimit != 0)
      {
      Value = GetUnSigValue(RunEpromAdr+42);
      UnSigVariable2 = 1;
      if (GetBitValue(RunEpromAdr+67) != 0) SigVariable1 = 2;
      }
    else if (DownLimit != 0)
      {
      Value = 0L;
      UnSigVariable2 = 2;
      if (GetBitValue(RunEpromAdr+63) != 0) SigVariable1 = 1;
      }
    else
      {
      AddressLengthAnalysis(RunEpromAdr+30);
      Value = GetUnSigValueFromVar();
      // Adds the time elapsed since the switch time stored at +71. PID_Step rewrites that time on
      // every execution while the actuator runs, so the estimate grows scan by scan. Example:
      // estimate 5000, running up, 200 ms elapsed gives 5200.
      CurrentTime = CalcPidTime(CurrentTime);
      if (GetBitValue(RunEpromAdr+63) != 0)
        { //aproximate up
        Value = Value + UnSigVariable2;
        SigVariable1 = 1;
        }
      else if (GetBitValue(RunEpromAdr+67) != 0) //aproximate down
        {
        if (Value > UnSigVariable2)
          {
          Value = Value - UnSigVariable2;
          }
        else Value = 0;
        SigVariable1 = 2;
        }
      long ValueMax = GetUnSigValue(RunEpromAdr+42);
      if (Value > ValueMax) Value = ValueMax;
      // Between the limits the limit state is 0.
      UnSigVariable2 = 0;
      }
    AddressLengthAnalysis(RunEpromAdr+30);
    SetUnSigTarget(Value);
    UnSigVariable1 = CurrentTime;
    return Value;
    }
    
   
    
  /**
   * Three-point step controller. It computes a target position with the PID rule into PidError[2],
   * clamped to 0..max (+42), and drives the up (+63) and down (+67) outputs to move the estimated
   * actuator position toward it. A move needs a gap of at least MinStep (+37).
   */
  static void PID_Step(){
    short Control,PidNo;
  	Control = 0;
  	PidNo = Helper.UByteToShort(AlbeVik.PlcEprom[RunEpromAdr+1]);
  	AlbeVik.PidActive[PidNo] = 1;
  	if (0 != GetBitValue(RunEpromAdr+33))
  	  {   
  	  long LongValue;
  	  long CurrentValue;
  	  long MaxValue = GetUnSigValue(RunEpromAdr+42);
  	  float RealErr, p_term, d_term, RealValue;
  	  float SetPoint, Kp, Ki, Kd;
  	  if (0 == AlbeVik.PidPeriod[PidNo])
  	    { 
          AlbeVik.PidPeriod[PidNo] = GetUnSigValue(RunEpromAdr+25);
          SetPoint = GetFloatValue(RunEpromAdr+2);
          Kp = GetFloatValue(RunEpromAdr+10);  // nastavenie regulatora
  	      Ki = GetFloatValue(RunEpromAdr+15);
  	      Kd = GetFloatValue(RunEpromAdr+20);
    	  AddressLengthAnalysis(RunEpromAdr+7);
          RealValue = GetFloat();
  	      RealErr = SetPoint - RealValue;
  	      p_term = Kp * RealErr;
  	      d_term = Kd * (RealErr - AlbeVik.PidError[PidNo][1]);
  	      // Same anti-windup as PID, with 0 and the +42 maximum as limits.
  	      if (p_term + AlbeVik.PidError[PidNo][0] + d_term < MaxValue)
  	        {
  	        if (p_term + AlbeVik.PidError[PidNo][0] + d_term > 0)  // antireset windup
  	          {
  	      	  AlbeVik.PidError[PidNo][0] += Ki * RealErr;
  	      	  RealValue = p_term + AlbeVik.PidError[PidNo][0] + d_term;
  	          if (RealValue > MaxValue) RealValue = MaxValue;
  	          if (RealValue < 0) RealValue = 0;
  	          }
            else RealValue = 0;
  	        }
  	      else RealValue = MaxValue;
  	      AlbeVik.PidError[PidNo][1] = RealErr;               // odchyla
    	  AlbeVik.PidError[PidNo][2] = RealValue;
  	      }
  	    // The target stays in PidError[2] between periods, so decisions use the last computed
  	    // value.
  	    LongValue = (long) AlbeVik.PidError[PidNo][2]; //hodnota PID
  	    long MinStep = GetUnSigValue(RunEpromAdr+37);
  	    CurrentValue = ActuatorTimeMeasurment(PidNo);
  	    AddressLengthAnalysis(RunEpromAdr+74);
  	    long ActMinTime = GetUnSigValueFromVar();
  	    // A decision is due when the time stored at +74 is earlier than the current time left in
  	    // UnSigVariable1; a stored 0 always qualifies.
  	    if (ActMinTime < UnSigVariable1) 
	      {
	      // The next decision point is set at least MinStep after the current time, within the
	      // day of 86400000 ms.
	      ActMinTime = (UnSigVariable1 + MinStep) % 86400000;
    	  switch (SigVariable1)
    	  	{
  	  	    case 1:	// ide hore
  	  	      // Running up: the actuator keeps going while the target is at least MinStep above
  	  	      // the position and the up limit is not hit; otherwise Control stays 0 and both
  	  	      // outputs stop. MinStep 500, position 3000 and target 3600 keep it running.
  	  	      if (LongValue >= CurrentValue + MinStep)
  	  	        {
  	  	  	    if (UnSigVariable2 != 1) Control = 1; 
  	  	        }
  	  	      break;
  	  	    	
  	  	    case 2: // ide dole
  	  	      // Running down: the mirror of the up case, checked against the down limit.
  	  	      if (LongValue + MinStep <= CurrentValue)
  	  	        {
  	  	        if (UnSigVariable2 != 2) Control = 2; 
	  	        }
  	  	      break;
  	  	    	
  	  	    default:  // stoji alebo je valcek na zacat
	            // Stopped: a target of 0 or max drives fully to that end unless it is already at
	            // its limit. Otherwise the actuator moves only when the gap is at least MinStep.
	            if (LongValue == 0L)
	  	          {
	  	          if (UnSigVariable2 != 2L) Control = 2; //ide dole ak nieje dole
	  	          break;
	  	          }
	            if (LongValue == MaxValue)
	  	          {
    	          if (UnSigVariable2 != 1L) Control = 1; // ide hore ak nieje hore
	  		      break;
    	          }
    	          if(LongValue >= CurrentValue + MinStep)
    	            {
    	            if (UnSigVariable2 != 1L) Control = 1; // ide hore ak nieje hore
     	  		    break;
    	            }    
    	          if(LongValue + MinStep <= CurrentValue)
    	  		    {
    	  		    if (UnSigVariable2 != 2L) Control = 2;  //ide dole ak nieje dole
    	  		  	break;
    	  		    }
    	          // No move: the decision time becomes 0, so the next execution decides again.
    	          ActMinTime = 0L;
    			  break;
    	      }
    	    // The new decision time is stored at +74. Until it passes, the else branch keeps
    	    // Control at the present direction from SigVariable1.
    	    AddressLengthAnalysis(RunEpromAdr+74);
  	  	    SetUnSigTarget(ActMinTime);
  	  	    }
  	    else Control = (short)SigVariable1;
  	  	}
  	else // PidEnable =0 
  		{
  		// Disabled: the PID memory is cleared, the target is set to the present position, and the
  		// period is cleared so computing starts at once when re-enabled.
  		long Value = ActuatorTimeMeasurment(PidNo);
  		AlbeVik.PidError[PidNo][0] = 0.0f;
  		AlbeVik.PidError[PidNo][1] = 0.0f;
  		AlbeVik.PidError[PidNo][2] = Value;
  		AlbeVik.PidPeriod[PidNo] = 0L;

    	// Manual mode: +47 alone drives up unless at the up limit, and +51 alone drives down
    	// unless at the down limit; both or neither stop.
    	if ((0 != GetBitValue(RunEpromAdr+47))&&(0 == GetBitValue(RunEpromAdr+51))&&(UnSigVariable2 != 1))
  	  		Control = 1;
  	  	else
    		{
    	    if((0 != GetBitValue(RunEpromAdr+51))&&(0 == GetBitValue(RunEpromAdr+47))&&(UnSigVariable2 != 2))
  	  		Control = 2;
    		}
  		}
	 // A moving Control writes the current time to +71 as the new reference for
	 // ActuatorTimeMeasurment. Stopping writes 0, which CalcPidTime treats as no elapsed time.
	 switch(Control)
	  	{
	  	case 1:
    	  AddressLengthAnalysis(RunEpromAdr+71);
	  	  SetUnSigTarget(UnSigVariable1);
	  	  RegAdrMake(RunEpromAdr+63);
	  	  SetBitValue(1);
   	  	  RegAdrMake(RunEpromAdr+67);
   	  	  SetBitValue(0);
   	  	  break;
	  	case 2:
    	  AddressLengthAnalysis(RunEpromAdr+71);
	  	  SetUnSigTarget(UnSigVariable1);
	  	  RegAdrMake(RunEpromAdr+63);
	  	  SetBitValue(0);
   	  	  RegAdrMake(RunEpromAdr+67);
   	  	  SetBitValue(1);
   	  	  break;
   	  	default:
    	  AddressLengthAnalysis(RunEpromAdr+71);
	  	  SetUnSigTarget(0L);
	  	  RegAdrMake(RunEpromAdr+63);
	  	  SetBitValue(0);
   	  	  RegAdrMake(RunEpromAdr+67);
   	  	  SetBitValue(0);
   	  	  break;
	  	}
  	RunEpromAdr = GetEpromAddress(RunEpromAdr+77);
  	}
  
    
  
  /**
   * Performs a full SPI transfer in one execution. It sends Length (+8, 1..1023) bytes from +2,
   * writes each received byte to +5, and then sets the done bit at +13. Nothing happens while done
   * or error (+17) is set, and nothing here clears them.
   */
  static void SpiMaster()
  	{
  	long Length;
    byte ReadData;
    byte Done;
    byte Error;
  	// Without a chip-select output, only the error bit is set.
  	if (null == Hardware.SpiCsOutput){
	  RegAdrMake(RunEpromAdr+17);  // no SPI chip select output: set the error bit
	  SetBitValue(1);
	  RunEpromAdr = GetEpromAddress(RunEpromAdr+21);
	  return;
	  }
  	Done = GetBitValue(RunEpromAdr+13);
  	Error = GetBitValue(RunEpromAdr+17);
  	if ((0 == Done) && (0 == Error))
  	  {
  	  Length = GetUnSigValue(RunEpromAdr+8);
  	  if ((Length > 0) & (Length < 1024) )
  	    {
  	    AddressLengthAnalysis(RunEpromAdr+2);
  	    // The source is saved because decoding the destination replaces the shared fields.
  	    int SourceDbNo = DataBlockNo;
  	    int SourceByteAdr = RegStartByteAdr;
    	 	  if (TempConstant == -1)
  	    	{
    	    AddressLengthAnalysis(RunEpromAdr+5);
    	    if (TempConstant == -1)
    	  	  {
    	  	  // The +1 byte configures the bus; a nonzero return sets the error bit.
    	  	  if (Hardware.SpiSetupWithPlcCode(AlbeVik.PlcEprom[RunEpromAdr+1]) == 0)
    	  	    {
		        // Chip select is held low for the whole transfer and released after the bus setup
		        // is reset with -1.
		        Hardware.SpiCsOutput.low();
		        RegByteLength = 1;
		        if (SourceDbNo != 0)
		          {
		          for (int ifor=0; ifor < Length; ifor++)
		      	    {
                  // No byte is exchanged for destination positions at or beyond 3072.
                  if (RegStartByteAdr < 3072)
    	    	    {
    		  	 	ReadData = Hardware.SpiSendRcvPlcCode(Helper.GetDbSigByte(SourceDbNo,SourceByteAdr+ifor));
    		  	 	SetSigTarget(ReadData);
    		  	 	if (AlbeVik.PrgErr != 0) return;
    			 	RegStartByteAdr++;
    	    	    }
		      	  }
     		    }
		        else
    	          {
    		      for (int ifor=0; ifor < Length; ifor++)
    		    	{
    	        	if (RegStartByteAdr < 3072)
    	        	  {
                      ReadData = Hardware.SpiSendRcvPlcCode(AlbeVik.PlcIO[SourceByteAdr+ifor]);
                      SetSigTarget(ReadData);
                	  RegStartByteAdr++;
    	              }
    		    	}
    	          }
                Hardware.SpiSetupWithPlcCode((byte)-1);
    	        Hardware.SpiCsOutput.high();
	            RegAdrMake(RunEpromAdr+13);
	            SetBitValue(1);
	  		  }
    	  	else
    		  {
    		  RegAdrMake(RunEpromAdr+17);
    		  SetBitValue(1);
    		  }
    	  	  }
    	    else
    		  {
    			  RegAdrMake(RunEpromAdr+17);
    			  SetBitValue(1);
    		  	}
    	  	}
  	  	else
  	  		{
  		    RegAdrMake(RunEpromAdr+17);
  	  		SetBitValue(1);
  		  	}
  	    }
      else
  	    {
		  RegAdrMake(RunEpromAdr+17);
  	      SetBitValue(1);	    		
  	  	}
  		}
  	RunEpromAdr = GetEpromAddress(RunEpromAdr+21);	
  	}

    /**
     * Serial receive into a register area, in two phases. With the done, busy (+17) and error bits
     * clear, it checks the length and target range and arms the port. Once busy with data
     * available, it checks the CRC, copies the bytes and sets done. Done or error stays set until
     * cleared, for example by InstructionLength when the rung skips the instruction.
     */
    static void Receive() {
        // Serial:Buffer -> Reg/Output
        // ***************************
        // +01      : Bit 2 = CRC16
        // +02..04  : bRegAdr (DB-Nr / Merker)
        // +05..09  : iRcvLen (Max. Anzahl Datenbytes)
        // +10..12  : Anzahl empfangener Zeichen
        // +13..16  : xRcvDone
        // +17..20  : bRcv
        // +21..24  : xRcvError

        boolean NoError, FirstTime, RcvNotStart, RcvNotFree;
        byte RcvDone, bRcv, RcvError;
        long DataLength;
        int Start;

        // Kein Fehler
        NoError = true;

        // Abfragen
        RcvDone = Network.GetBitValue(RunEpromAdr + 13);
        bRcv = Network.GetBitValue(RunEpromAdr + 17);
        RcvError = Network.GetBitValue(RunEpromAdr + 21);

        // Starten?
        FirstTime = (((RcvDone == 0) & (RcvError == 0)) & (bRcv == 0));

        // The maximum length from +5 must be 1..255.
        if (FirstTime) {
            //Laenge
            DataLength = GetUnSigValue(RunEpromAdr + 5);

            // Laenge <= 0 oder > 255
            if (!((DataLength > 0) & (DataLength < 256))) {
                Network.RegAdrMake(RunEpromAdr + 21);
                Network.SetBitValue(1);
                NoError = false;
            }
            // Wenn keine Fehler
            if (NoError) {
                AddressLengthAnalysis(RunEpromAdr + 2);
                // For a data-block target, the setup entry at PlcSetupEprom[2575 + 5 × DB] must
                // exist. Bytes 3-4 of that entry give the block length, which start + length must
                // not exceed.
                if (DataBlockNo != 0) {
                    Start = DataBlockNo * 5 + 2575;
                    if (PlcSetupEprom[Start] == -1) {
                        Helper.Diagnostic(LastBlockType, LastBlockNumber, 4, (DataBlockNo - 1));
                        NoError = false;
                    } else {
                        // Start vom Datenbereich +Max.-Pos > Length
                        int Len = ((Helper.UByteToShort(PlcSetupEprom[Start + 3])) << 8) | Helper.UByteToShort(PlcSetupEprom[Start + 4]);
                        if (RegStartByteAdr + DataLength > Len) {
                            Helper.Diagnostic(8, LastBlockType, LastBlockNumber, (DataBlockNo - 1));
                            NoError = false;
                        }
                    }
                } else if (RegStartByteAdr + DataLength >= 3072) {
                    // A PlcIO target must end below byte 3072; a failure here sets only the error
                    // bit, with no diagnostic.
                    NoError = false;
                }
                // Bereich ungueltig
                if (!NoError) {
                    Network.RegAdrMake(RunEpromAdr + 21);
                    Network.SetBitValue(1);
                } else {
                    // Arms reception: the port flags are reset, the count is zeroed, the received
                    // count at +10 is set to 0, and busy is set.
                    SerDataStart = false;
                    SerialBusy = false;
                    SerDataAvailable = false;
                    SerialRcvActPlcCode = true;
                    SerialSendOk = false;
                    RcvBufferCnt = 0;
                    AddressLengthAnalysis(RunEpromAdr + 10);
                    SetUnSigTarget(0);
                    Network.RegAdrMake(RunEpromAdr + 17);
                    Network.SetBitValue(1);
                }
            }
        } else if ((bRcv != 0) & (RcvDone == 0) & (RcvError == 0) & (SerDataAvailable)) {

            // The data is taken once: the flag is cleared and the received count stored at +10
            // before the CRC check.
            SerDataAvailable = false;
            AddressLengthAnalysis(RunEpromAdr + 10);
            SetUnSigTarget(RcvBufferCnt);

            // Ist CRC16 angeschalten?
            if ((PlcEprom[RunEpromAdr + 1] & 4) != 0) {

                // CRC beim empfangene Wort machen und mit letzte 2 Bytes vergleichen?
                if (!CRC.Test(RcvBuffer, RcvBufferCnt)) {
                    // CRC mismatch: reception is stopped and the error bit set. The next address
                    // is loaded here because of the early return.
                    SerDataStart = false;
                    RcvBufferCnt = 0;
                    SerialRcvActPlcCode = false;
                    Network.RegAdrMake(RunEpromAdr + 21);
                    Network.SetBitValue(1);
                    RunEpromAdr = GetEpromAddress(RunEpromAdr + 25);
                    return;
                }
            }

            RcvNotStart = true;
            DataLength = GetUnSigValue(RunEpromAdr + 5);
            // Counts up to the +5 maximum are accepted. All RcvBufferCnt bytes are copied, CRC
            // bytes included.
            if (RcvBufferCnt <= DataLength) {
                RcvNotFree = true;
                RcvNotStart = false;
                AddressLengthAnalysis(RunEpromAdr + 2);
                RegByteLength = 1;
                if (TempConstant != -1) {
                    RcvNotFree = false;
                }
                if (RcvNotFree) {
                    // in Merker Bereich
                    for (int ifor = 0; ifor < RcvBufferCnt; ifor++) {
                        // On a program error the method returns at once, without loading the next
                        // address.
                        SetSigTarget(RcvBuffer[ifor]);
                        if (PrgErr != 0) return;
                        RegStartByteAdr++;
                    }
                    // Reception complete: busy is cleared and done set.
                    SerDataStart = false;
                    Network.RegAdrMake(RunEpromAdr + 17);
                    Network.SetBitValue(0);
                    Network.RegAdrMake(RunEpromAdr + 13);
                    Network.SetBitValue(1);

                } else {
                    Network.RegAdrMake(RunEpromAdr + 21);
                    Network.SetBitValue(1);
                }
            }
            // Ist die Laenge des RCVBuffers zu grosse?
            if (RcvNotStart) {
                // More bytes were received than the maximum allows, so the error bit is set.
                Network.RegAdrMake(RunEpromAdr + 21);
                Network.SetBitValue(1);
            }
        }
        RunEpromAdr = GetEpromAddress(RunEpromAdr + 25);
    }

    /**
     * Serial send from a register area. With done, busy (+14) and error clear, it validates the
     * length, builds the frame, writes it and sets busy. When the port reports SerialSendOk, it
     * clears busy and sets done.
     */
    static void Send()
    {
        // +01      : Bit 2 = CRC16
        // +02..04  : Register-Adresse (DB-Nr / Merker)
        // +05..09  : iSendLen (Max. Anzahl Datenbytes)
        // +10..13  : xSendDone
        // +14..17  : bSend
        // +18..21  : xSendError

        boolean NoError, FirstTime, RcvNotFree;
        byte SendDone, bSend, SendError, CrcEnable;
        long DataLength;

        // Kein Fehler
        NoError = true;

        // Abfragen
        SendDone = Network.GetBitValue(RunEpromAdr + 10);
        bSend = Network.GetBitValue(RunEpromAdr + 14);
        SendError = Network.GetBitValue(RunEpromAdr + 18);

        // Vorbereitung
        // Starten?
        FirstTime = ((((SendDone == 0) & (SendError == 0)) & (bSend == 0)));
        if (FirstTime) {
            // Laenge
            DataLength = GetUnSigValue(RunEpromAdr + 5);
            // Keine Fehler, falls korrekte Laenge
            if ((DataLength > 0) & (DataLength < 256)) {
                NoError = true;
            } else {
                Network.RegAdrMake(RunEpromAdr + 18);
                Network.SetBitValue(1);
                NoError = false;
            }
            // Wenn keine Fehler
            if (NoError) {
                // CRC aktiviert?
                if ((PlcEprom[RunEpromAdr + 1] & 4) != 0) {
                    // With CRC enabled, the last two bytes of the DataLength buffer are not filled
                    // from the source and CRC.Make is called on the buffer: a length of 8 takes 6
                    // bytes from the source.
                    CrcEnable = 1;
                } else {
                    CrcEnable = 0;
                }
                // Zugriffbereich testen
                AddressLengthAnalysis(RunEpromAdr + 2);
                RcvNotFree = true;
                // Byteweise Zugriff
                RegByteLength = 1;
                if (TempConstant != -1) {
                    RcvNotFree = false;
                }
                if (RcvNotFree) {
                    // Pro Byte
                    byte[] SendBuffer = new byte[(int) DataLength];
                    for (int ifor = 0; ifor < DataLength-(CrcEnable*2); ifor++) {
                        // Each byte is read unsigned at byte width and narrowed to byte.
                        SendBuffer[ifor] = (byte) GetUnSigValueFromVar();
                        if (PrgErr != 0) return;
                        RegStartByteAdr++;
                    }
                    if (CrcEnable == 1) {
                        CRC.Make(SendBuffer);
                    }

                    // Starten
                    SerialBusy = true;
                    // Reception is re-armed with the count at 0 as the frame goes out.
                    SerDataAvailable = false;
                    SerialRcvActPlcCode = true;
                    SerialSendOk = false;
                    RcvBufferCnt = 0;
                    Hardware.SerialWrite(SendBuffer);
                    Network.RegAdrMake(RunEpromAdr + 14);
                    Network.SetBitValue(1);
                } else {
                    Network.RegAdrMake(RunEpromAdr + 18);
                    Network.SetBitValue(1);
                }
            }
        } else  //Laufende operationen
        {
            // Finishes on the first execution after the port reports the frame sent.
            if ((bSend != 0) & (SendDone == 0) & (SendError == 0) & SerialSendOk) {
                // Gesendet
                SerialSendOk = false;
                SerialBusy = false;
                Network.RegAdrMake(RunEpromAdr + 14);
                Network.SetBitValue(0);
                Network.RegAdrMake(RunEpromAdr + 10);
                Network.SetBitValue(1);
            }
        }
        RunEpromAdr = GetEpromAddress(RunEpromAdr + 22);
    }

    // Vergangene Zeit in ms seit LastTime (Ueberlauf nach 60000 ms)
    static long CalcTimeOut(long LastTime) {
        // Elapsed ms since LastTime on a one-minute clock built from the seconds byte PlcEprom[8]
        // and MilliSecond: last 59500 and now 200 give 700. It also leaves the current value in
        // UnSigVariable1.
        long CalcTO;
        UnSigVariable1 = ((PlcEprom[8]) * 1000) + MilliSecond;
        if (UnSigVariable1 >= LastTime) {
            CalcTO = UnSigVariable1 - LastTime;
        } else {
            CalcTO = UnSigVariable1 + 60000 - LastTime;
        }
        return CalcTO;
    }


    /**
     * Serial request/response: sends from +2 and waits for a reply that goes to +10. Busy (+25) is
     * set while waiting, sent (+33) once the frame is out, done (+21) on a valid reply, and error
     * (+29) on a bad length, CRC or target.
     */
    static void Master() {
        // Senden und warten auf Antwort
        // *****************************
        // +01      : Bit 2 = CRC16
        // +02..04  : Sende-Register (DB-Nr / Merker)
        // +05..09  : iSendLen (Max. Anzahl Datenbytes)
        // +10..12  : Empfangs-Register (DB-Nr / Merker)
        // +13..17  : iRcvLen   (Max. Anzahl Datenbytes)
        // +18..20  : Anzahl empfangener Zeichen
        // +21..24  : wSendDone
        // +25..28  : bSend
        // +29..32  : wSendError
        // +33..36  : Gesendet
        // +37..41  : wTimeOut (ms)
        // +42..44  : Startzeit

        byte Done, Busy, CrcEnable, Error;
        boolean NoError, RxDirect;
        long DataLength, LastTime;
        // nofehler
        NoError = true;

        // Abfragen
        Done = Network.GetBitValue(RunEpromAdr + 21);
        Error = Network.GetBitValue(RunEpromAdr + 29);
        Busy = Network.GetBitValue(RunEpromAdr + 25);

        // Starten ?
        // Wenn ich nicht Busy oder Done or Error bin
        if ((Done == 0) & (Error == 0) & (Busy == 0)) {
            // Laengeanalyse
            DataLength = GetUnSigValue(RunEpromAdr + 5);
            // The send length from +5 must be 1..255.
            if ((DataLength > 0) & (DataLength < 256)) {
                // Keine Fehler, falls korrekte Laenge
                NoError = true;
            } else {
                Network.RegAdrMake(RunEpromAdr + 29);
                Network.SetBitValue(1);
                NoError = false;
            }
            // Wenn keine Fehler
            if (NoError) {
                // CRC aktiviert?
                if ((PlcEprom[RunEpromAdr + 1] & 4) != 0) {
                    CrcEnable = 1;
                } else {
                    CrcEnable = 0;
                }
                // Zugriffbereich testen
                AddressLengthAnalysis(RunEpromAdr + 2);
                RxDirect = true;
                // Byteweise Zugriff
                RegByteLength = 1;
                if (TempConstant != -1) {
                    RxDirect = false;
                }
                if (RxDirect) {
                    byte[] SendBuffer = new byte[(int) DataLength];
                    // Pro Byte
                    for (int ifor = 0; ifor < DataLength - (CrcEnable * 2); ifor++) {
                        SendBuffer[ifor] = (byte) GetUnSigValueFromVar();
                        if (PrgErr != 0) return;
                        RegStartByteAdr++;
                    }
                    if (CrcEnable == 1) {
                        CRC.Make(SendBuffer);
                    }
                    // Senden
                    SerDataStart = false;
                    SerialBusy = true;
                    SerDataAvailable = false;
                    SerialRcvActPlcCode = true;
                    SerialSendOk = false;
                    RcvBufferCnt = 0;
                    Hardware.SerialWrite(SendBuffer);
                    // The received count is zeroed and the sent bit cleared before the start time
                    // is stored.
                    AddressLengthAnalysis(RunEpromAdr + 18);
                    SetUnSigTarget(0);
                    Network.RegAdrMake(RunEpromAdr + 33);
                    Network.SetBitValue(0);
                    // The start time is stored at +42 on the same one-minute clock that
                    // CalcTimeOut uses.
                    AddressLengthAnalysis(RunEpromAdr + 42);
                    SetUnSigTarget(((PlcEprom[8]) * 1000) + MilliSecond);
                    Network.RegAdrMake(RunEpromAdr + 25);
                    Network.SetBitValue(1);
                } else {
                    Network.RegAdrMake(RunEpromAdr + 29);
                    Network.SetBitValue(1);
                }
            }
        } else                                   // Laufende Operation
        {
            // Nur wenn ich mich in der Uebertragung befinde
            if ((Busy != 0) & (Done == 0) & (Error == 0)) {
                // Gesendet
                if (SerialSendOk) {
                    // The frame is out: the sent bit is set while the reply is still awaited.
                    SerialSendOk = false;
                    SerialBusy = false;
                    Network.RegAdrMake(RunEpromAdr + 33);
                    Network.SetBitValue(1);
                }
                // Antwort Empfangen ?
                if (SerDataAvailable) {
                    // The reply has arrived, and busy is cleared first, so every path from here
                    // leaves done or error to decide whether the next execution starts again.
                    Network.RegAdrMake(RunEpromAdr + 25);
                    Network.SetBitValue(0);
                    SerDataAvailable = false;
                    AddressLengthAnalysis(RunEpromAdr + 18);
                    SetUnSigTarget(RcvBufferCnt);

                    // Ist CRC16 angeschalten?
                    if ((PlcEprom[RunEpromAdr + 1] & 4) != 0) {

                        // CRC beim empfangene Wort machen und mit letzte 2 Bytes vergleichen?

                        if (!CRC.Test(RcvBuffer, RcvBufferCnt)) {
                            SerDataStart = false;
                            RcvBufferCnt = 0;
                            SerialRcvActPlcCode = false;
                            Network.RegAdrMake(RunEpromAdr + 29);
                            Network.SetBitValue(1);
                            RunEpromAdr = GetEpromAddress(RunEpromAdr + 45);
                            return;
                        }
                    }

                    // The reply must fit the receive maximum at +13.
                    DataLength = GetUnSigValue(RunEpromAdr + 13);
                    if (RcvBufferCnt <= DataLength) {
                        RxDirect = true;
                        AddressLengthAnalysis(RunEpromAdr + 10);
                        RegByteLength = 1;
                        if (TempConstant != -1) {
                            RxDirect = false;
                        }
                        if (RxDirect) {
                            // in Merker Bereich
                            for (int ifor = 0; ifor < RcvBufferCnt; ifor++) {
                                SetSigTarget(RcvBuffer[ifor]);
                                if (PrgErr != 0) return;
                                RegStartByteAdr++;
                            }
                            Network.RegAdrMake(RunEpromAdr + 21);
                            Network.SetBitValue(1);
                        } else {
                            Network.RegAdrMake(RunEpromAdr + 29);
                            Network.SetBitValue(1);
                        }
                    } else {
                        Network.RegAdrMake(RunEpromAdr + 29);
                        Network.SetBitValue(1);
                    }
                    // Port reception is turned off after each reply.
                    RcvBufferCnt = 0;
                    SerialRcvActPlcCode = false;
                } else            // Noch am Warten auf Antwort
                {
                    // The timeout comes from +37, in ms. On timeout only busy is cleared, with
                    // done and error still 0, so the next execution starts the same request again.
                    AddressLengthAnalysis(RunEpromAdr + 42);
                    LastTime = GetUnSigValueFromVar();
                    if (CalcTimeOut(LastTime) >= GetUnSigValue(RunEpromAdr + 37)) {
                        Network.RegAdrMake(RunEpromAdr + 25);
                        Network.SetBitValue(0);
                    }
                }
            }
        }
        RunEpromAdr = GetEpromAddress(RunEpromAdr + 45);
    }

    /**
     * Serial slave. It arms reception into +10 and takes the request when it arrives (received
     * count +18, receive done +33). It then waits for bit +37, sends the reply from +2, and
     * finally sets send-done +21 and clears busy.
     */
    static void Slave()           // Empfangen - Antwort
    {
        // *****************************
        // +01      : Bit 2 = CRC16
        // +02..04  : Sende-Register (DB-Nr / Merker)
        // +05..09  : iSendLen (Max. Anzahl Datenbytes)
        // +10..12  : bRcvRegAdr (DB-Nr / Merker)
        // +13..17  : iRcvLen   (Max. Anzahl Datenbytes)
        // +18..20  : Anzahl empfangener Zeichen
        // +21..24  : wSendDone
        // +25..28  : bSendBusy
        // +29..32  : wSendError
        // +33..36  : wRcvDone
        // +37..40  : wRcvStart

        byte SendDone, Error, Busy, RcvDone, RcvStart, CrcEnable;
        boolean NoError, RcvNotFree, SendNotFree;
        long DataLength;
        int Start;

        NoError = true;

        // Abfragen
        SendDone = Network.GetBitValue(RunEpromAdr + 21);
        Error = Network.GetBitValue(RunEpromAdr + 29);
        Busy = Network.GetBitValue(RunEpromAdr + 25);
        RcvDone = Network.GetBitValue(RunEpromAdr + 33);
        RcvStart = Network.GetBitValue(RunEpromAdr + 37);


        // Starten ?
        if ((SendDone == 0) & (Error == 0) & (Busy == 0))
        // Starten
        {
            // Laenge
            DataLength = GetUnSigValue(RunEpromAdr + 13);
            // The receive length from +13 must be 1..255.
            if ((DataLength > 0) & (DataLength < 256)) {
                // Keine Fehler, falls korrekte Laenge
                NoError = true;
            }
            // Laenge ungueltig
            else {
                Network.RegAdrMake(RunEpromAdr + 29);
                Network.SetBitValue(1);
                NoError = false;
            }
            // Wenn keine Fehler
            if (NoError) {
                // Zugriffbereich testen
                AddressLengthAnalysis(RunEpromAdr + 10);
                // The receive target must fit its data block or end below byte 3072, as in
                // Receive.
                if (DataBlockNo != 0) {
                    Start = DataBlockNo * 5 + 2575;
                    if (PlcSetupEprom[Start] == -1) {

                        Helper.Diagnostic(LastBlockType, LastBlockNumber, 4, (DataBlockNo - 1));
                        NoError = false;
                    } else {
                        // Start vom Datenbereich +Max.-Pos > Length
                        int Len = ((Helper.UByteToShort(PlcSetupEprom[Start + 3])) << 8) | Helper.UByteToShort(PlcSetupEprom[Start + 4]);
                        if (RegStartByteAdr + DataLength > Len) {

                            Helper.Diagnostic(8, LastBlockType, LastBlockNumber, (DataBlockNo - 1));
                            NoError = false;
                        }
                    }
                } else if (RegStartByteAdr + DataLength >= 3072) {
                    NoError = false;
                }
                // Bereich ungueltig
                if (!NoError) {
                    Network.RegAdrMake(RunEpromAdr + 29);
                    Network.SetBitValue(1);
                } else {
                    // Arms reception and clears receive done and receive start before setting
                    // busy.
                    SerDataStart = false;
                    SerialBusy = false;
                    SerDataAvailable = false;
                    SerialRcvActPlcCode = true;
                    SerialSendOk = false;
                    RcvBufferCnt = 0;
                    AddressLengthAnalysis(RunEpromAdr + 18);
                    SetUnSigTarget(0);
                    Network.RegAdrMake(RunEpromAdr + 33);
                    Network.SetBitValue(0);
                    Network.RegAdrMake(RunEpromAdr + 37);
                    Network.SetBitValue(0);
                    Network.RegAdrMake(RunEpromAdr + 25);
                    Network.SetBitValue(1);
                }
            }
        } else                                   //Laufende Operationen
        {
            // Nur wenn ich in Uebertragung bin
            if ((Busy != 0) & (SendDone == 0) & (Error == 0)) {
                // Fertig ?
                if (!SerialBusy) {
                    // Wenn Daten empfangen und noch nicht uebernommen
                    if (SerDataAvailable & (RcvDone == 0)) {
                        // The request is taken only once, as in Receive.
                        SerDataStart = false;
                        SerDataAvailable = false;
                        AddressLengthAnalysis(RunEpromAdr + 18);
                        SetUnSigTarget(RcvBufferCnt);

                        // Ist CRC16 angeschalten?
                        if ((PlcEprom[RunEpromAdr + 1] & 4) != 0) {

                            // CRC beim empfangene Wort machen und mit letzte 2 Bytes vergleichen?
                            if (!CRC.Test(RcvBuffer, RcvBufferCnt)) {
                                RcvBufferCnt = 0;
                                SerialRcvActPlcCode = false;
                                Network.RegAdrMake(RunEpromAdr + 29);
                                Network.SetBitValue(1);
                                RunEpromAdr = GetEpromAddress(RunEpromAdr + 41);
                                return;
                            }
                        }

                        NoError = true;
                        DataLength = GetUnSigValue(RunEpromAdr + 13);
                        if (RcvBufferCnt<= DataLength) {
                            RcvNotFree = true;
                            AddressLengthAnalysis(RunEpromAdr + 10);
                            RegByteLength = 1;
                            if (TempConstant != -1) {
                                RcvNotFree = false;
                            }
                            if (RcvNotFree) {
                                for (int ifor = 0; ifor < RcvBufferCnt; ifor++) {
                                    SetSigTarget(RcvBuffer[ifor]);
                                    if (PrgErr != 0) return;
                                    RegStartByteAdr++;
                                }
                                Network.RegAdrMake(RunEpromAdr + 33);
                                Network.SetBitValue(1);
                                // NoError is reused here: it is false after a successful copy, so
                                // the error branch below runs only when no copy happened.
                                NoError = false;
                            }
                        }

                        // Ist die Laenge des RCVBuffers zu grosse?
                        if (NoError) {
                            Network.RegAdrMake(RunEpromAdr + 29);
                            Network.SetBitValue(1);
                        }
                    }
                    // Nicht Busy
                    // Fertig mit Empfangen
                    // Starten
                    // Wurde der REQ-Befehl Gegeben?
                    if (((RcvStart != 0) & (RcvDone != 0))) {
                        // The reply length is at +5. A bad length or a constant source sets the
                        // error bit.
                        DataLength = GetUnSigValue(RunEpromAdr + 5);
                        if ((DataLength > 0) & (DataLength < 256)) {
                            // Keine Fehler, falls korrekte Laenge
                            NoError = true;
                        } else {
                            NoError = false;
                        }
                        if (NoError) {
                            if ((PlcEprom[RunEpromAdr + 1] & 4) != 0) {
                                CrcEnable = 1;
                            } else {
                                CrcEnable = 0;
                            }
                            // Zugriffbereich testen
                            AddressLengthAnalysis(RunEpromAdr + 2);
                            SendNotFree = true;
                            // Byteweise Zugriff
                            RegByteLength = 1;
                            if (TempConstant != -1) {
                                SendNotFree = false;
                            }
                            if (SendNotFree) {
                                byte[] SendBuffer = new byte[(int) DataLength];
                                // Pro Byte
                                for (int ifor = 0; ifor < DataLength - (CrcEnable * 2); ifor++) {
                                    SendBuffer[ifor] = (byte) GetUnSigValueFromVar();
                                    if (PrgErr != 0) return;
                                    RegStartByteAdr++;
                                }
                                if (CrcEnable == 1) {
                                    CRC.Make(SendBuffer);
                                }

                                // Starten
                                SerialBusy = true;
                                // SerialBusy marks the reply as in flight. The next address is
                                // loaded before the early return.
                                Hardware.SerialWrite(SendBuffer);
                                RunEpromAdr = GetEpromAddress(RunEpromAdr + 41);
                                return;
                            }
                        }
                        Network.RegAdrMake(RunEpromAdr + 29);
                        Network.SetBitValue(1);
                    }
                }
                // Wenn Senden beendet ist
                // Fertig mit Senden?
                else if (SerialSendOk) {
                    // The reply has been sent: the transaction closes, and all handshake bits
                    // except send-done are cleared.
                    SerDataStart = false;
                    SerialSendOk = false;
                    SerialBusy = false;
                    Network.RegAdrMake(RunEpromAdr + 25);
                    Network.SetBitValue(0);
                    Network.RegAdrMake(RunEpromAdr + 33);
                    Network.SetBitValue(0);
                    Network.RegAdrMake(RunEpromAdr + 37);
                    Network.SetBitValue(0);
                    Network.RegAdrMake(RunEpromAdr + 21);
                    Network.SetBitValue(1);
                }
            }
        }
        RunEpromAdr = GetEpromAddress(RunEpromAdr + 41);
    }

    /**
     * TCP opcodes do nothing here except step over their operands via the next-address field.
     */
    static void TServer(){ RunEpromAdr = GetEpromAddress(RunEpromAdr+55);}
    static void TClient(){RunEpromAdr = GetEpromAddress(RunEpromAdr+61);    }
    static void TSEND(){ RunEpromAdr = GetEpromAddress(RunEpromAdr+42);}
    static void TRCV() {RunEpromAdr = GetEpromAddress(RunEpromAdr+35);    }


    /**
     * UDP opcodes are stepped over in the same way.
     */
    static void UServer(){ RunEpromAdr = GetEpromAddress(RunEpromAdr+51);}
    static void UClient(){ RunEpromAdr = GetEpromAddress(RunEpromAdr+53);    }


    static void USend() {
        RunEpromAdr = GetEpromAddress(RunEpromAdr+27);
    }


    static void URcv() {RunEpromAdr = GetEpromAddress(RunEpromAdr+35);}



    /**
     * Motion-control opcodes are stepped over without any action.
     */
    static void McInit(){RunEpromAdr=GetEpromAddress(RunEpromAdr+76);}
    static void McHome(){RunEpromAdr=GetEpromAddress(RunEpromAdr+38);}
    static void McHalt(){RunEpromAdr=GetEpromAddress(RunEpromAdr+14);}
    static void McMove(){RunEpromAdr=GetEpromAddress(RunEpromAdr+24);}
    static void McMoveVelocity(){RunEpromAdr=GetEpromAddress(RunEpromAdr+24);}
    static void McMoveJog(){RunEpromAdr=GetEpromAddress(RunEpromAdr+27);}
    static void McWriteParam(){RunEpromAdr=GetEpromAddress(RunEpromAdr+20);}
    static void McReadParam(){RunEpromAdr=GetEpromAddress(RunEpromAdr+18);}

    /**
     * File opcodes are stepped over without any action.
     */
    static void CreateF() {RunEpromAdr = GetEpromAddress(RunEpromAdr+24);}
    static void DeleteF() {RunEpromAdr = GetEpromAddress(RunEpromAdr+14);}
    static void OpenF(){RunEpromAdr = GetEpromAddress(RunEpromAdr+19);}
    static void CloseF(){RunEpromAdr = GetEpromAddress(RunEpromAdr+10);}
    static void AppendF(){RunEpromAdr = GetEpromAddress(RunEpromAdr+18);}
    static void ReadF(){RunEpromAdr = GetEpromAddress(RunEpromAdr+28);}
    static void ReplaceF(){RunEpromAdr = GetEpromAddress(RunEpromAdr+28);}
    static void  NumOfLine(){RunEpromAdr = GetEpromAddress(RunEpromAdr+14);}
    static void FileSize(){RunEpromAdr = GetEpromAddress(RunEpromAdr+14);}


    /**
     * Builds a big-endian 24-bit address from three bytes: 01 02 03 gives 0x010203 = 66051.
     */
    static int GetEpromAddress(int StartAdr) {
        int Temp = (Helper.UByteToShort(PlcEprom[StartAdr])<<16) |( (Helper.UByteToShort(PlcEprom[StartAdr + 1])<<8) | (Helper.UByteToShort(PlcEprom[StartAdr + 2])));
        return(Temp);
    }

    /**
     * Decodes a 4-byte bit operand (block, address high, address low, bit) into the shared fields.
     * Bit 0x10 of the high byte marks a function-block parameter whose number is in the next byte.
     * Its record is read from FbTemp[LastEprIndex - 1], the slot the current call filled.
     */
    static void RegAdrMake(int EpromStart) {
        byte TempPrmNo;
        int TempBlockIndex;
        if ((AlbeVik.PlcEprom[EpromStart + 1] & 16) != 0) {
            TempPrmNo = AlbeVik.PlcEprom[EpromStart + 2];
            TempBlockIndex = AlbeVik.LastEprIndex - 1;
            // A constant parameter sets TempConstant to its number and leaves the address fields
            // as they were.
            if (AlbeVik.FbTemp[TempBlockIndex][TempPrmNo][0] != 0) {
                TempConstant = TempPrmNo;
            } else {
                TempConstant = -1;
                DataBlockNo = Helper.UByteToShort(AlbeVik.FbTemp[TempBlockIndex][TempPrmNo][1]);
                RegStartByteAdr = Helper.UByteToShort(AlbeVik.FbTemp[TempBlockIndex][TempPrmNo][2]) << 8
                        | Helper.UByteToShort(AlbeVik.FbTemp[TempBlockIndex][TempPrmNo][3]);
                RegBitAdr = AlbeVik.FbTemp[TempBlockIndex][TempPrmNo][4];
            }
        } else {
            TempConstant = -1;
            DataBlockNo = Helper.UByteToShort(AlbeVik.PlcEprom[EpromStart]);
            // A direct address keeps all 8 bits of the high byte, whereas AddressLengthAnalysis
            // keeps only the low 4.
            RegStartByteAdr = Helper.UByteToShort(AlbeVik.PlcEprom[EpromStart + 1]) << 8
                    | Helper.UByteToShort(AlbeVik.PlcEprom[EpromStart + 2]);
            RegBitAdr = AlbeVik.PlcEprom[EpromStart + 3];
        }
    }

    /**
     * Returns 0 or 1. A constant parameter gives 1 when its last byte is nonzero; otherwise the
     * addressed bit is returned, so byte 0x24 with bit 2 gives 1.
     */
    static byte GetBitValue(int EpromStart) {
        byte Result;
        RegAdrMake(EpromStart);
        if (TempConstant > -1) {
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
        if (Result != 0) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Writing to a constant parameter raises diagnostic 15 and changes nothing.
     */
    static void SetBitValue(int Value) {
        if (TempConstant > -1) {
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
        // Example: high byte 0x41 and low byte 0x20 give length bits 0x40, meaning 2 bytes, and
        // address 0x120 = 288. Bit 0x10 marks a parameter reference, so direct addresses span 0 to
        // 4095.
        byte TempPrmNo;
        int TempBlockIndex;
        short AdrHigh, AdrLow;
        short LengthBits;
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
                    // Any length pattern other than 0x20 or 0x40 is treated as 4 bytes.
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
        // The value is written at RegByteLength width; higher bits are dropped by the narrowing
        // casts.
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
                        Helper.SetPlcIOUnSigDWord(RegStartByteAdr, Value);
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
                        Helper.SetDbUnSigDWord(DataBlockNo, RegStartByteAdr, Value);
                        break;
                }
            }
        }
    }

    // signed value
    static void SetSigTarget(int Value) {
        // The narrowing casts keep the low bytes: 300 into a byte stores 0x2C.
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
                        Helper.SetPlcIOSigDWord(RegStartByteAdr, Value);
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
        // A constant parameter is read as four big-endian bytes, whatever width the caller
        // expects.
        int TempBlockIndex;
        if (TempConstant > -1) {
            TempBlockIndex = AlbeVik.LastEprIndex - 1;
            return (long) Helper.UByteToShort(AlbeVik.FbTemp[TempBlockIndex][TempConstant][1]) << 24
                    | Helper.UByteToShort(AlbeVik.FbTemp[TempBlockIndex][TempConstant][2]) << 16
                    | Helper.UByteToShort(AlbeVik.FbTemp[TempBlockIndex][TempConstant][3]) << 8
                    | Helper.UByteToShort(AlbeVik.FbTemp[TempBlockIndex][TempConstant][4]);
        } else {
            // An unsigned byte from PlcIO is widened without sign: 0xFF gives 255.
            if (DataBlockNo == 0) {
                switch (RegByteLength) {
                    case 1:
                        return Helper.UByteToShort(AlbeVik.PlcIO[RegStartByteAdr]);
                    case 2:
                        return Helper.GetPlcIOUnSigWord(RegStartByteAdr);
                    default:
                        return Helper.GetPlcIOUnSigDWord(RegStartByteAdr);
                }
            } else {
                switch (RegByteLength) {
                    case 1:
                        return Helper.GetDbUnSigByte(DataBlockNo, RegStartByteAdr);
                    case 2:
                        return Helper.GetDbUnSigWord(DataBlockNo, RegStartByteAdr);
                    default:
                        return Helper.GetDbUnSigDWord(DataBlockNo, RegStartByteAdr);
                }
            }
        }
    }

    // signed value
    static int GetSigValueFromVar() {
        // PlcIO bytes are returned sign-extended: 0xFF gives -1.
        int TempBlockIndex;
        if (TempConstant > -1) {
            TempBlockIndex = AlbeVik.LastEprIndex - 1;
            return (Helper.UByteToShort(AlbeVik.FbTemp[TempBlockIndex][TempConstant][1]) << 24
                    | Helper.UByteToShort(AlbeVik.FbTemp[TempBlockIndex][TempConstant][2]) << 16
                    | Helper.UByteToShort(AlbeVik.FbTemp[TempBlockIndex][TempConstant][3]) << 8
                    | Helper.UByteToShort(AlbeVik.FbTemp[TempBlockIndex][TempConstant][4]));
        } else {
            if (DataBlockNo == 0) {
                switch (RegByteLength) {
                    case 1:
                        return AlbeVik.PlcIO[RegStartByteAdr];
                    case 2:
                        return Helper.GetPlcIOSigWord(RegStartByteAdr);
                    default:
                        return Helper.GetPlcIOSigDWord(RegStartByteAdr);
                }
            } else {
                switch (RegByteLength) {
                    case 1:
                        return Helper.GetDbSigByte(DataBlockNo, RegStartByteAdr);
                    case 2:
                        return Helper.GetDbSigWord(DataBlockNo, RegStartByteAdr);
                    default:
                        return Helper.GetDbSigDWord(DataBlockNo, RegStartByteAdr);
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    static void GetUnSigValueTwo() {
        //first variable
        AddressLengthAnalysis(RunEpromAdr + 1);
        // The first operand is always an address at +1. The second is an address at +6 when byte
        // +4 is zero, and otherwise a 32-bit constant in +5..+8: 00 00 01 00 gives 256.
        UnSigVariable1 = GetUnSigValueFromVar();

        //second variable
        if (AlbeVik.PlcEprom[RunEpromAdr + 4] == 0) {
            AddressLengthAnalysis(RunEpromAdr + 6);
            UnSigVariable2 = GetUnSigValueFromVar();
        } else {
            UnSigVariable2 = (long) Helper.UByteToShort(AlbeVik.PlcEprom[RunEpromAdr + 5]) << 24
                    | Helper.UByteToShort(AlbeVik.PlcEprom[RunEpromAdr + 6]) << 16
                    | Helper.UByteToShort(AlbeVik.PlcEprom[RunEpromAdr + 7]) << 8
                    | Helper.UByteToShort(AlbeVik.PlcEprom[RunEpromAdr + 8]);
        }
    }

    /**
     * Same layout as GetUnSigValueTwo, with values as int, so the constant FF FF FF FF is -1.
     */
    static void GetSigValueTwo() {
        //first variable
        AddressLengthAnalysis(RunEpromAdr + 1);
        SigVariable1 = GetSigValueFromVar();

        //second variable
        if (AlbeVik.PlcEprom[RunEpromAdr + 4] == 0) {
            AddressLengthAnalysis(RunEpromAdr + 6);
            SigVariable2 = GetSigValueFromVar();
        } else {
            SigVariable2 = (Helper.UByteToShort(AlbeVik.PlcEprom[RunEpromAdr + 5]) << 24
                    | Helper.UByteToShort(AlbeVik.PlcEprom[RunEpromAdr + 6]) << 16
                    | Helper.UByteToShort(AlbeVik.PlcEprom[RunEpromAdr + 7]) << 8
                    | Helper.UByteToShort(AlbeVik.PlcEprom[RunEpromAdr + 8]));
        }

    }

    // one variable     
    static long GetUnSigValue(int Address) {
        // Reads a 5-byte operand field. A first byte of zero means an address in bytes 2..4;
        // otherwise bytes 1..4 hold a big-endian constant.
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

    /**
     * Signed form of GetUnSigValue; the constant FF FF FF FF gives -1.
     */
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
        // Stores the IEEE bits big-endian: 1.0f writes 3F 80 00 00.
        int ByteValue;
        if (TempConstant > -1) {
            Helper.Diagnostic(15, AlbeVik.LastBlockType, AlbeVik.LastBlockNumber, 0);
        } else {
            ByteValue = Float.floatToIntBits(Value);
            if (DataBlockNo == 0) {
                // PlcIO writes always cover four bytes, whatever RegByteLength says.
                AlbeVik.PlcIO[RegStartByteAdr] = (byte) (ByteValue >> 24 & 255);
                AlbeVik.PlcIO[RegStartByteAdr + 1] = (byte) (ByteValue >> 16 & 255);
                AlbeVik.PlcIO[RegStartByteAdr + 2] = (byte) (ByteValue >> 8 & 255);
                AlbeVik.PlcIO[RegStartByteAdr + 3] = (byte) (ByteValue & 255);
            } else {
                Helper.SetDbSigDWord(DataBlockNo, RegStartByteAdr, ByteValue);
            }
        }
    }

    /**
     * Reads four big-endian bytes as a float from a constant parameter, from PlcIO, or from a data
     * block.
     */
    static float GetFloat() {
        int TempBlockIndex;
        int i, Adr;
        if (TempConstant > -1) {
            TempBlockIndex = AlbeVik.LastEprIndex - 1;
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
                // For a data block, the setup entry at PlcSetupEprom[2575 + 5 × DB] holds the base
                // address (3 bytes) and the length (2 bytes), and the float is read from PlcEprom
                // at base + offset. Base 0x2000, offset 8 and length 12 read 0x2008..0x200B.
                i = DataBlockNo * 5 + 2575;
                Adr = Helper.UByteToShort(AlbeVik.PlcSetupEprom[i]) << 16
                        | Helper.UByteToShort(AlbeVik.PlcSetupEprom[i + 1]) << 8
                        | Helper.UByteToShort(AlbeVik.PlcSetupEprom[i + 2]);
                // A first byte of 0xFF means the block is not configured: a diagnostic is raised
                // and 0.0 returned.
                if (Helper.UByteToShort(AlbeVik.PlcSetupEprom[i]) == 255) {
                    Helper.Diagnostic(AlbeVik.LastBlockType, AlbeVik.LastBlockNumber, 4, DataBlockNo - 1);
                    return 0.0f;
                } else {
                    i = Helper.UByteToShort(AlbeVik.PlcSetupEprom[i + 3]) << 8
                            | Helper.UByteToShort(AlbeVik.PlcSetupEprom[i + 4]);
                    // If offset + 4 exceeds the block length, a diagnostic is raised and 0.0
                    // returned.
                    if (i < RegStartByteAdr + 4) {
                        Helper.Diagnostic(8, AlbeVik.LastBlockType, AlbeVik.LastBlockNumber, DataBlockNo - 1);
                        return 0.0f;
                    } else {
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
        // Operand layout as in GetUnSigValueTwo, with a constant taken as IEEE float bits.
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
        // Same 5-byte field as GetUnSigValue; the constant 3F 80 00 00 reads as 1.0.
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

    static void ErrorClear() {

        // Stops all 256 timers, PWM channels and PID controllers, drops the serial send state and
        // clears PrgErr. It then zeroes four PlcIO bytes at the address held in
        // PlcSetupEprom[3890..3891].
        int ifor;
        // stop timers, PWM & PID, & clear serial communication    
        for (ifor = 0; ifor < 256; ifor++) {
            AlbeVik.TimerActive[ifor] = 0;
            AlbeVik.TimerSetValue[ifor] = 0;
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
        ifor = Helper.UByteToShort(AlbeVik.PlcSetupEprom[3890]) << 8
                | Helper.UByteToShort(AlbeVik.PlcSetupEprom[3891]);
        AlbeVik.PlcIO[ifor] = 0;
        AlbeVik.PlcIO[ifor + 1] = 0;
        AlbeVik.PlcIO[ifor + 2] = 0;
        AlbeVik.PlcIO[ifor + 3] = 0;
    }
}
