package AlbeVik;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;

/**
 * Interpreter for the PLC program held in AlbeVik.PlcEprom. It keeps its state in static fields,
 * so only one run can be active at a time, and every call shares the same registers.
 */
public class Network {
    static int RunEpromAdr, LastEprAddressBeforeNot, RegStartByteAdr, NotNegativeAdr, NotPositiveAdr;
    static short DataBlockNo;
    static byte RegBitAdr, RegByteLength, TempConstant;
    static long UnSigVariable1, UnSigVariable2;
    static int SigVariable1, SigVariable2;
    static float FloatVariable1, FloatVariable2;
    static ArrayList<int[]> StatusBlockTcp = new ArrayList<>();
    static int BlockNo;
    static int NewAddress, PrmCnt, PrmByteCnt;

    /**
     * Entry point: execution starts at the address stored in LastEprAddress[0], and Main pops that
     * stack when the program ends.
     */
    static void Network() throws IOException, InterruptedException {
        RunEpromAdr = AlbeVik.LastEprAddress[0];
        Main();
    }

    static void Main() throws IOException, InterruptedException {
        // With both bounds at -1, the serial range check below can never match, so no serial
        // status reply is sent unless the block matches below.
        int StatusBlockEprStr = -1;
        int StatusBlockEprEnd = -1;
        // OpenMode is captured once at the start; if the mode byte PlcEprom[1] changes while the
        // loop runs, the run stops with diagnostic 7.
        byte OpenMode = AlbeVik.PlcEprom[1], StatusAvailable = 0;
        NotNegativeAdr = -1;
        // Builds one address range per queued TCP status request that targets the block now being
        // run. Every other buffer is left queued for a later run.
        for (int ifor = 0; ifor < AlbeVik.StatusBlockTcpBuffer.size(); ifor++) {
           try {
               byte[] TcpRcvBuffer = AlbeVik.StatusBlockTcpBuffer.get(ifor);
               // Bytes 10..14 are read below, so a buffer must hold at least 15 bytes. A shorter
               // buffer is queued for removal instead of being parsed.
               if (TcpRcvBuffer.length > 14) {
                   if (TcpRcvBuffer[8] == AlbeVik.LastBlockType && TcpRcvBuffer[9] == AlbeVik.LastBlockNumber) {
                       int[] StatusBlockTcpArr = new int[3];
                       StatusAvailable = 1;
                       StatusBlockTcpArr[0] = RunEpromAdr;
                       // The range start is RunEpromAdr plus a 24-bit offset from bytes 10..12,
                       // and the end is the start plus a 16-bit length from bytes 13..14. For
                       // example, with RunEpromAdr 1000, offset bytes 00 01 00 and length bytes 00
                       // 20, the range is [1256, 1288).
                       StatusBlockTcpArr[0] += (Helper.UByteToShort(TcpRcvBuffer[10] ) << 16) |
                               (Helper.UByteToShort(TcpRcvBuffer[11]) << 8) | Helper.UByteToShort(TcpRcvBuffer[12]);
                       StatusBlockTcpArr[1] = StatusBlockTcpArr[0];
                       StatusBlockTcpArr[1] += (Helper.UByteToShort(TcpRcvBuffer[13]) << 8) | Helper.UByteToShort(TcpRcvBuffer[14]);
                       // Slot 2 holds the index into StatusBlockSocket and StatusBlockTcpBuffer.
                       // It stays valid only until ClearEthArray removes entries from those
                       // parallel lists.
                       StatusBlockTcpArr[2] = ifor;
                       StatusBlockTcp.add(StatusBlockTcpArr);
                   }
               } else {
                   AlbeVik.StatusBlockTcpRemove.add(ifor);
               }
           } catch (Exception e) {
               // Any failure while parsing a buffer, such as a null entry, queues that index for
               // removal so the buffer is not parsed again.
               AlbeVik.StatusBlockTcpRemove.add(ifor);
           }
        }
        // A serial status request covers the block now being run. The range is decoded from
        // RcvBuffer bytes 4..6 (24-bit offset) and 7..8 (16-bit length), in the same way as the
        // TCP form.
        if (AlbeVik.LastBlockType == AlbeVik.StatusBlockType
                && AlbeVik.LastBlockNumber == AlbeVik.StatusBlockNumber) {
            StatusAvailable = 1;
            StatusBlockEprStr = RunEpromAdr;
            StatusBlockEprStr += (Helper.UByteToShort(AlbeVik.RcvBuffer[ 4 ]) << 16) | (Helper.UByteToShort
                    (AlbeVik.RcvBuffer[ 5]) << 8) | Helper.UByteToShort( AlbeVik.RcvBuffer[ 6 ]);
            StatusBlockEprEnd = StatusBlockEprStr;
            StatusBlockEprEnd += (Helper.UByteToShort(AlbeVik.RcvBuffer[ 7 ]) << 8) |
                    Helper.UByteToShort(AlbeVik.RcvBuffer[ 8 ]);
        }
        // A command byte of -1 (0xFF) ends the program.
        byte LoopCommand = AlbeVik.PlcEprom[ RunEpromAdr ];
        while(LoopCommand != -1 ) {
            if(StatusAvailable == 1) {
                if( StatusBlockTcp.size() > 0 ) {
                    for( int[] StatusBlockTcpArr : StatusBlockTcp ) {
                        // The range is half-open: the start address is included and the end
                        // address is excluded.
                        if( RunEpromAdr < StatusBlockTcpArr[1] && RunEpromAdr >= StatusBlockTcpArr[0]) {
                            try {
                                Socket client = AlbeVik.StatusBlockSocket.get( StatusBlockTcpArr[2] );
                                if( !client.isClosed() ) {
                                    byte[] TcpRcvBuffer = AlbeVik.StatusBlockTcpBuffer.get( StatusBlockTcpArr[2] );
                                    DataOutputStream OutStream = new DataOutputStream( client.getOutputStream() );
                                    OutStream.write(Modbus.Func_58(TcpRcvBuffer, 6
                                            , Modbus.TcpDataLength(TcpRcvBuffer) ));
                                }
                            } catch(Exception e ) {

                            }
                            // The entry is queued for removal whether or not the write succeeded,
                            // so each TCP request gets at most one reply.
                            AlbeVik.StatusBlockTcpRemove.add( StatusBlockTcpArr[2] );
                            // Setting the end to -1 makes the range check fail from now on, so
                            // this entry is never answered twice within the run.
                            StatusBlockTcpArr[1] = -1;
                        }
                    }
                }
                if(RunEpromAdr < StatusBlockEprEnd && RunEpromAdr >= StatusBlockEprStr ) {
                    // Clearing the requested block type and number keeps the serial request from
                    // matching again on the next run.
                    AlbeVik.StatusBlockType = 0;
                    AlbeVik.StatusBlockNumber = 0;
                    byte[] SendBuffer = CRC.Make(Modbus.Func_58( AlbeVik.RcvBuffer, 0
                            , AlbeVik.RcvBufferCnt - 2 ));
                    Hardware.SerialWrite(SendBuffer);
                    // Resetting the count releases the serial receive buffer once the reply has
                    // been written.
                    AlbeVik.RcvBufferCnt = 0;
                    // Setting the end to -1 disables the serial range, so only one serial reply is
                    // sent per run.
                    StatusBlockEprEnd = -1;
                }
            }
            // When execution reaches the address recorded for a NOT branch, the run jumps to the
            // NOT target and skips forward from there.
            if(NotNegativeAdr == RunEpromAdr && NotPositiveAdr != NotNegativeAdr ){
                NotNegativeAdr = -1;
                // NotNegativeAdr has already been set to -1 at this point, so
                // LastEprAddressBeforeNot is set to -1 as well.
                LastEprAddressBeforeNot = NotNegativeAdr;
                RunEpromAdr = GetEpromAddress(InstructionGetNotAdr());
                ScanForNot();
            }
            // The opcode is read as an unsigned value from 0 to 255. Codes that are not listed
            // fall through to default, which leaves RunEpromAdr unchanged.
            int Instruction = Helper.UByteToShort(AlbeVik.PlcEprom[ RunEpromAdr ] );
            switch ( Instruction ) {
                case 0:
                    // Opcode 0 is a one-byte no-op.
                    RunEpromAdr++;
                    break;
                case 1:
                    // For the conditional instructions, a result other than 1 means the condition
                    // is false, and ScanForNot then skips the instructions it guards.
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
                case 7:
                    // Negative trigger and NOT always call ScanForNot, whatever their result.
                    BitLogicNTrig();
                    ScanForNot();
                    break;//Bit Logic Neg. Trigger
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
                    SIntToFloat();
                    break;//SInt To Float
                case 27:
                    FloatToSInt();
                    break;//Float To SInt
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
                case 253:
                    // Jump and Ret decode the same way: the three bytes after the opcode form a
                    // 24-bit absolute address, most significant byte first. For example, bytes 00
                    // 12 34 give address 0x1234.
                    RunEpromAdr = (Helper.UByteToShort(AlbeVik.PlcEprom[ RunEpromAdr + 1 ] ) << 16) | (Helper.UByteToShort(AlbeVik.PlcEprom[ RunEpromAdr + 2]) << 8  )
                            | Helper.UByteToShort(AlbeVik.PlcEprom[ RunEpromAdr + 3]);
                    break;//Jump
                case 254:
                    RunEpromAdr = (Helper.UByteToShort(AlbeVik.PlcEprom[ RunEpromAdr + 1 ] ) << 16) | (Helper.UByteToShort(AlbeVik.PlcEprom[ RunEpromAdr + 2]) << 8   )
                            | Helper.UByteToShort(AlbeVik.PlcEprom[ RunEpromAdr + 3]);
                    break;//Ret
                default: break;
            }
            // After a program error, the mode byte toggles between 0x03 and 0, and the run stops.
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
            // The watchdog cancel flag is consumed here, so a single request stops only one run.
            if( AlbeVik.WatchDogCancel) {
                AlbeVik.WatchDogCancel = false;
                LoopCommand = -1;
            }
            if( LoopCommand != -1 ) {
                if(AlbeVik.InterruptActive ) {
                    // The flag is cleared before InterruptBlock runs, so an interrupt raised
                    // during that call is caught by the next pass of the loop.
                    while(AlbeVik.InterruptActive ) {
                        AlbeVik.InterruptActive = false;
                        InterruptBlock();
                    }
                }
                // The command is read again at the current address, because the instruction or the
                // interrupt may have moved RunEpromAdr.
                LoopCommand = AlbeVik.PlcEprom[ RunEpromAdr ];
            }
        }
        // Pops the address stack, but the index never goes below 0, so after the outermost run
        // RunEpromAdr returns to LastEprAddress[0].
        if( AlbeVik.LastEprIndex > 0 ) {
            AlbeVik.LastEprIndex--;
        }
        RunEpromAdr =  AlbeVik.LastEprAddress[ AlbeVik.LastEprIndex ];
    }

    /**
     * Removes TCP status entries queued for removal and closed sockets, keeping StatusBlockSocket
     * and StatusBlockTcpBuffer aligned by index. Every exception is swallowed.
     */
    static void ClearEthArray() {
        try {
            int Requiredtrim = 0;
            if (!AlbeVik.StatusBlockTcpRemove.isEmpty()) {
                int kfor = AlbeVik.StatusBlockTcpRemove.size();
                for (int ifor = 0; ifor < kfor; ifor++) {
                    try {
                        // Indices are removed from the end of the queue first, so entries queued
                        // in ascending order keep their positions valid. intValue() is needed to
                        // select remove(int index) rather than remove(Object).
                        AlbeVik.StatusBlockSocket.remove(AlbeVik.StatusBlockTcpRemove.get(kfor - ifor - 1).intValue());
                        AlbeVik.StatusBlockTcpBuffer.remove(AlbeVik.StatusBlockTcpRemove.get(kfor - ifor - 1).intValue());
                        Requiredtrim = 1;
                    } catch( Exception e) {

                    }
                }
                // The queue is emptied even if some removals threw, so failed indices are not
                // retried.
                AlbeVik.StatusBlockTcpRemove.clear();
                AlbeVik.StatusBlockTcpRemove.trimToSize();
            }
            if( !AlbeVik.StatusBlockSocket.isEmpty() ) {
                int kfor = AlbeVik.StatusBlockSocket.size();
                for( int ifor = 0; ifor < kfor; ifor++ ) {
                    try {
                        // Walking backwards means removing an entry does not shift the positions
                        // still to be visited. Each socket and its buffer are removed together.
                        if( AlbeVik.StatusBlockSocket.get(kfor - ifor - 1).isClosed() ) {
                            AlbeVik.StatusBlockSocket.remove(kfor - ifor - 1);
                            AlbeVik.StatusBlockTcpBuffer.remove(kfor - ifor - 1);
                            Requiredtrim = 1;
                        }
                    } catch( Exception e ) { }
                }
            }
            if( Requiredtrim > 0 ) {
                AlbeVik.StatusBlockSocket.trimToSize();
                AlbeVik.StatusBlockTcpBuffer.trimToSize();
            }
            // The ranges built in Main hold indices that the removals above have made obsolete, so
            // they are discarded and rebuilt on the next run.
            if( StatusBlockTcp.size() > 0 ) {
                StatusBlockTcp.clear();
                StatusBlockTcp.trimToSize();
            }
        } catch( Exception e ) {

        }
    }

    // Skips instructions until the address saved before the last NOT is reached
    static void ScanForNot() {
        while (LastEprAddressBeforeNot < RunEpromAdr) {
            InstructionLength();
        }
    }

}
