/*
 * Configures Raspberry Pi GPIO pins, the serial port on /dev/ttyAMA0 and an SPI channel from bytes
 * of the statically imported PlcSetupEprom array, then moves process data between that hardware
 * and the PlcIO image. Init must run first: it calls DeInit to release anything left from an
 * earlier setup, gets the Pi4J controller and provisions the special-purpose pins, whose setup
 * bytes pass through GetGpioIndexFromComboIndex, GetGpioPinFromIndex and GetGpioPinNoFromName.
 * SetAllOutput and ReadAllInput copy bits between PlcIO and the pins held in the Output and Input
 * arrays. ReadWriteIO walks module records stored from offset 4096, builds each frame in
 * WriteData, clocks it out byte by byte while filling ReadData, and hands the reply to SpiGetData
 * or SpiGetDataForCP for CRC and identity checks.
 */
package AlbeVik;

import static AlbeVik.AlbeVik.*;

import com.pi4j.io.gpio.GpioController;
import com.pi4j.io.gpio.GpioPinDigitalInput;
import com.pi4j.io.gpio.GpioPinDigitalOutput;
import com.pi4j.io.gpio.PinPullResistance;
import com.pi4j.io.gpio.PinState;
import com.pi4j.io.gpio.RaspiPin;
import com.pi4j.io.serial.Serial;
import com.pi4j.io.serial.SerialConfig;
import com.pi4j.io.spi.SpiChannel;
import com.pi4j.io.spi.SpiDevice;
import com.pi4j.io.spi.SpiMode;

import java.io.IOException;

public class Hardware
{
    static GpioPinDigitalInput  RunStopButton;
    static GpioPinDigitalInput  ShutDownDetect;
    static GpioPinDigitalOutput RunLed;
    static GpioPinDigitalOutput StopLed;
    static GpioPinDigitalOutput Rs485Enb;
    static GpioPinDigitalOutput SpiCsOutput;
    static Serial               Serial;
    static GpioController       Gpio;
    static SerialConfig         Config;
    static SpiDevice            Spi;
    /**
     * Both arrays have 26 slots indexed by the table index that GetGpioPinFromIndex takes (0 to
     * 25); a slot is null when its pin is unused or set up for the other direction, and Init
     * replaces both arrays with empty ones.
     */
    static GpioPinDigitalInput[] Input;
    static GpioPinDigitalOutput[] Output;
    /**
     * WiringPi pin number of the pin provisioned for each slot, filled by PlcIOSetup and read by
     * ReadAllInput, which samples pins through com.pi4j.wiringpi.Gpio.digitalRead instead of the
     * Pi4J pin objects.
     */
    static int[] IOPinNo=new int[26];
    /**
     * Each of these pin numbers is updated only when its pin is provisioned, so a pin that is
     * switched off keeps the value from an earlier Init.
     */
    static int RunStopButtonPinNo;
    static int ShutDownDetectPinNo;
    static int RunLedPinNo;
    static int StopLedPinNo;
    static int Rs485EnbPinNo;
    static int SpiCsOutputPinNo;
    /**
     * CpDbNotFound holds the data block number of the first CP module access made while PrgErr was
     * nonzero, and the next three fields hold that module's rack, position and record offset for
     * the diagnostic; the number is a setup byte plus one, so 0 means nothing was recorded.
     * ReadWriteIO clears it at the start of each walk.
     */
    static int CpDbNotFound;
    static int CpDbCallModNo;
    static int CpDbCallRackNo;
    static int CpDbCallModEprAdr;
    /**
     * Position of the module being processed, passed to Helper.Diagnostic; RackNo starts each walk
     * at -1, so a first record with any other rack number counts as a rack change.
     */
    static int RackNo;
    static int ModuleNo;
    /**
     * Frame buffers for ReadWriteIO: WriteData[i] is the byte sent at position i and ReadData[i]
     * the byte clocked back in the same transfer, so every frame must fit in 50 bytes.
     */
    static byte[] ReadData=new byte[50];
    static byte[] WriteData=new byte[50];
    /**
     * Replaced by the array each Spi.write returns; only its first element is read.
     */
    static byte[] ReadSpiByte=new byte[50];
    
    /**
     * Releases what Init set up so Init can run again: closes the serial port, drops the SPI
     * device, unprovisions each pin still held in a field or array slot and nulls it, then removes
     * listeners and shuts the GPIO controller down. Each block tests its own field for null first,
     * so a call before the first Init does nothing.
     */
    static void DeInit() throws IllegalStateException, IOException
    {
        if(Serial!=null)
        {
            if(Serial.isOpen())
            {
                Serial.close();
            }
            Serial=null;
        }
        if(Spi!=null)
        {
            Spi=null;
        }
        if(Input!=null)
        {
            for( int i=0;i<Input.length;i++)
            {
                if(Input[i]!=null)
                {
                    // Unprovisioning removes the pin from the controller, which lets a later Init
                    // provision the same pin again.
                    Gpio.unprovisionPin(Input[i]);
                    Input[i]=null;
                }
            }
            Input=null;
        }
        if(Output!=null)
        {
            for( int i=0;i<Output.length;i++)
            {
                if(Output[i]!=null)
                {
                    Gpio.unprovisionPin(Output[i]);
                    Output[i]=null;
                }
            }
            Output=null; 
        }
        if(Rs485Enb!=null)
        {
            Gpio.unprovisionPin(Rs485Enb);
            Rs485Enb=null;
        }
        if(SpiCsOutput!=null)
        {
            Gpio.unprovisionPin(SpiCsOutput);
            SpiCsOutput=null;
        }
        if(RunStopButton!=null)
        {
            Gpio.unprovisionPin(RunStopButton);
            RunStopButton=null;
        }
        if(RunLed!=null)
        {
            Gpio.unprovisionPin(RunLed);
            RunLed=null;
        }
        if(StopLed!=null)
        {
            Gpio.unprovisionPin(StopLed);
            StopLed=null;
        }
        if(ShutDownDetect!=null)
        {
            Gpio.unprovisionPin(ShutDownDetect);
            ShutDownDetect=null;
        }
        if(Gpio!=null)
        {
            Gpio.removeAllListeners();
            Gpio.shutdown();
        }
    }
    
    /**
     * Builds the hardware setup from PlcSetupEprom in a fixed order: release old resources, get
     * the controller, allocate empty Input and Output slots, open the serial port if enabled, then
     * provision the Rs485Enb, SpiCsOutput, RunStopButton, RunLed, StopLed and ShutDownDetect pins.
     * Each of those pins comes from a one-based selection byte; a byte outside 1 to 26 maps to -1,
     * DefineOutput or DefineInput then return null, and that feature stays off.
     */
    static void Init() throws IOException, InterruptedException
    {
        DeInit();
        Gpio=com.pi4j.io.gpio.GpioFactory.getInstance();
        // The general-purpose slots stay null here; PlcIOSetup fills them one index at a time.
        Input=new GpioPinDigitalInput[26];
        Output=new GpioPinDigitalOutput[26];
        // A nonzero setup byte enables the serial port; ConfigSerial decodes the line settings and
        // opens it, otherwise Serial stays null.
        if(PlcSetupEprom[3869]!=0)
        {
            Serial=com.pi4j.io.serial.SerialFactory.createInstance();
            ConfigSerial();
        }
        else
        {
            Serial=null;
        }
        // DefineOutput provisions this pin low, and SerialWrite raises it before each
        // transmission. Example: a setup byte of 4 maps to index 9, GPIO_21, whose name "GPIO 21"
        // gives Rs485EnbPinNo 21.
        Rs485Enb=DefineOutput(GetGpioIndexFromComboIndex(PlcSetupEprom[3873]));
        if(Rs485Enb!=null)
        {
            Rs485EnbPinNo=GetGpioPinNoFromName(Rs485Enb.getName());
        }
        // A nonzero byte opens channel CS1 at 1312500 Hz in mode 0, the same settings
        // SpiSetupWithPlcCode chooses for code 4 or -1.
        if(PlcSetupEprom[3895]!=0)
        {
            Spi=com.pi4j.io.spi.SpiFactory.getInstance(SpiChannel.CS1, 1312500, SpiMode.MODE_0);
        }
        else
        {
            Spi=null;
        }
        SpiCsOutput=DefineOutput(GetGpioIndexFromComboIndex(PlcSetupEprom[3896]));
        if(SpiCsOutput!=null)
        {
            SpiCsOutputPinNo=GetGpioPinNoFromName(SpiCsOutput.getName());
        }
        // The chip-select pin comes up low from DefineOutput and is raised at once; ReadWriteIO
        // pulls it low for a module walk and raises it again at the end, so it is high between
        // walks.
        if(SpiCsOutput!=null)
        {
            SpiCsOutput.high();
        }
        // Inputs get their pull resistor from GetGpioResType, which reads the per-pin setup byte
        // of the translated index.
        RunStopButton=DefineInput(GetGpioIndexFromComboIndex(PlcSetupEprom[3923]));
        if(RunStopButton!=null)
        {
            RunStopButtonPinNo=GetGpioPinNoFromName(RunStopButton.getName());
        }
        RunLed=DefineOutput(GetGpioIndexFromComboIndex(PlcSetupEprom[3924]));
        if(RunLed!=null)
        {
            RunLedPinNo=GetGpioPinNoFromName(RunLed.getName());
        }
        StopLed=DefineOutput(GetGpioIndexFromComboIndex(PlcSetupEprom[3925]));
        if(StopLed!=null)
        {
            StopLedPinNo=GetGpioPinNoFromName(StopLed.getName());
        }
        ShutDownDetect=DefineInput(GetGpioIndexFromComboIndex(PlcSetupEprom[3926]));
        if(ShutDownDetect!=null)
        {
            ShutDownDetectPinNo=GetGpioPinNoFromName(ShutDownDetect.getName());
        }
    }
    
    /**
     * Reopens SPI channel CS1 with a speed and mode packed in one code byte and returns 0, or -1
     * if the factory throws IOException; code -1 restores the settings of Init. Bits 0 to 2 pick
     * the clock: 1 to 7 start at 10500000 Hz and roughly halve per step down to 164060 Hz, 0 gives
     * 21000000 Hz. The value shifted right by three picks mode 1 to 3, anything else mode 0.
     * Example: 26&7 = 2 gives 5250000 Hz and 26>>3 = 3 gives MODE_3; -2 gives 328120 Hz and, as
     * -2>>3 is -1, MODE_0.
     */
    static byte SpiSetupWithPlcCode(byte Type)
    {
        try 
        {
            int Speed;
            if(Type==-1)
            {
                Spi=com.pi4j.io.spi.SpiFactory.getInstance(SpiChannel.CS1, 1312500, SpiMode.MODE_0);
                return 0;
            }
            switch(Type&7)
            {
                case 1:
                    Speed=10500000;
                    break;
                case 2:
                    Speed=5250000;
                    break;
                case 3:
                    Speed=2625000;
                    break;
                case 4:
                    Speed=1312500;
                    break;
                case 5:
                    Speed=656250;
                    break;
                case 6:
                    Speed=328120;
                    break;
                case 7:
                    Speed=164060;
                    break;
                default:
                    Speed=21000000;
                    break;
            }
            SpiMode Mode;
            switch(Type>>3)
            {
                case 1:
                    Mode=SpiMode.MODE_1;
                    break;
                case 2:
                    Mode=SpiMode.MODE_2;
                    break;
                case 3:
                    Mode=SpiMode.MODE_3;
                    break;
                default:
                    Mode=SpiMode.MODE_0;
                    break;
            }
            Spi=com.pi4j.io.spi.SpiFactory.getInstance(SpiChannel.CS1, Speed, Mode);
            return 0;
        }
        catch (IOException ex)
        {
            return -1;
        }
    }
    
    /**
     * Sends one byte over SPI from WriteData[0] and returns the byte received in the same
     * transfer, or -1 when the write throws IOException. It shares WriteData with ReadWriteIO, so
     * it overwrites the first byte of the last module frame.
     */
    static byte SpiSendRcvPlcCode(byte Send)
    {
        WriteData[0]= Send;
        try 
        {
            ReadSpiByte=Spi.write(WriteData,0,1);
        } 
        catch (IOException ex) 
        {
            return -1;
        }
        return ReadSpiByte[0];
    }       
    
    /**
     * Sets up the general-purpose pin at table index Index from bits 0 to 4 of its setup byte: 1
     * makes it an input, 2 an output, and 0 or any other value leaves it unused; the slot for the
     * other direction is cleared, so an index sits in at most one array. Example: a setup byte of
     * 65 gives 65&31 = 1, an input, and GetGpioResType reads 65>>5 = 2, pull-down.
     */
    static void PlcIOSetup(byte Index)
    {
        byte IOTypeIndex=(byte) (GetGpioEepromData(Index)&31);
        switch(IOTypeIndex)
        {
            case 0:
                Output[Index]=null;
                Input[Index]=null;
                break;
            case 1:
                Output[Index]=null;
                Input[Index]=DefineInput(Index);
                IOPinNo[Index]=GetGpioPinNoFromName(Input[Index].getName());
                break;
            case 2:
                Input[Index]=null;
                Output[Index]=DefineOutput(Index);
                IOPinNo[Index]=GetGpioPinNoFromName(Output[Index].getName());
                break;
            default:
                Output[Index]=null;
                Input[Index]=null;
                break;
        }
    }
    
    /**
     * Returns null for a negative index, the value GetGpioIndexFromComboIndex uses for no pin.
     * Otherwise the pin is provisioned low, set to be driven low and unexported when the
     * controller shuts down, and driven low once more so it starts low.
     */
    static GpioPinDigitalOutput DefineOutput(byte Index)
    {
        if(Index<0)
        {
            return null;
        }
        GpioPinDigitalOutput NewOutput=Gpio.provisionDigitalOutputPin(GetGpioPinFromIndex(Index), null, PinState.LOW);
        NewOutput.setShutdownOptions(true, PinState.LOW);
        NewOutput.low();
        return NewOutput;
    }
    
    /**
     * Same null rule as DefineOutput; the pin is provisioned with the pull resistor from its setup
     * byte and unexported at controller shutdown.
     */
    static GpioPinDigitalInput DefineInput(byte Index)
    {
        if(Index<0)
        {
            return null;
        }
        GpioPinDigitalInput NewInput=Gpio.provisionDigitalInputPin(GetGpioPinFromIndex(Index),GetGpioResType(Index));
        NewInput.setShutdownOptions(true);
        return NewInput;
    }

    /**
     * Bits 5 and up of the pin's setup byte choose the pull: 1 pull-up, 2 pull-down, anything else
     * none. The byte is signed, so one with bit 7 set shifts to a negative number and gives OFF;
     * 0x40 gives 2, pull-down.
     */
    static PinPullResistance GetGpioResType(byte Index)
    {
        byte ResTypeIndex=(byte)(GetGpioEepromData(Index)>>5);
        switch(ResTypeIndex)
        {
            case 1:
                return PinPullResistance.PULL_UP;
            case 2:
                return PinPullResistance.PULL_DOWN;
            default:
                return PinPullResistance.OFF;
        }
    }
    
    /**
     * Per-pin setup bytes sit at consecutive offsets 3897 + Index, so index 0 reads 3897 and index
     * 25 reads 3922; any other index yields 0, which PlcIOSetup treats as unused and
     * GetGpioResType as no pull.
     */
    static byte GetGpioEepromData(byte Index)
    {
        switch(Index)
        {
            case 0:
                return PlcSetupEprom[3897];
            case 1:
                return PlcSetupEprom[3898];
            case 2:
                return PlcSetupEprom[3899];
            case 3:
                return PlcSetupEprom[3900];
            case 4:
                return PlcSetupEprom[3901];
            case 5:
                return PlcSetupEprom[3902];
            case 6:
                return PlcSetupEprom[3903];
            case 7:
                return PlcSetupEprom[3904];
            case 8:
                return PlcSetupEprom[3905];
            case 9:
                return PlcSetupEprom[3906];
            case 10:
                return PlcSetupEprom[3907];
            case 11:
                return PlcSetupEprom[3908];
            case 12:
                return PlcSetupEprom[3909];
            case 13:
                return PlcSetupEprom[3910];
            case 14:
                return PlcSetupEprom[3911];
            case 15:
                return PlcSetupEprom[3912];
            case 16:
                return PlcSetupEprom[3913];
            case 17:
                return PlcSetupEprom[3914];
            case 18:
                return PlcSetupEprom[3915];
            case 19:
                return PlcSetupEprom[3916];
            case 20:
                return PlcSetupEprom[3917];
            case 21:
                return PlcSetupEprom[3918];
            case 22:
                return PlcSetupEprom[3919];
            case 23:
                return PlcSetupEprom[3920];
            case 24:
                return PlcSetupEprom[3921];
            case 25:
                return PlcSetupEprom[3922];
            default:
                return 0;
        }
    }
    
    /**
     * Turns a one-based selection stored in setup bytes into the table index used by
     * GetGpioPinFromIndex; values 1 to 26 each map to a distinct index 0 to 25, and 0, negatives
     * or values above 26 give -1, which DefineInput and DefineOutput read as no pin. Example: 16
     * maps to 3, GPIO_00.
     */
    static byte GetGpioIndexFromComboIndex(byte Index)
    {
        switch(Index)
        {
            case 1:
                return 0;
            case 2:
                return 1;
            case 3:
                return 2;
            case 4:
                return 9;
            case 5:
                return 10;
            case 6:
                return 21;
            case 7:
                return 20;
            case 8:
                return 7;
            case 9:
                return 6;
            case 10:
                return 8;
            case 11:
                return 22;
            case 12:
                return 11;
            case 13:
                return 14;
            case 14:
                return 15;
            case 15:
                return 23;
            case 16:
                return 3;
            case 17:
                return 16;
            case 18:
                return 12;
            case 19:
                return 24;
            case 20:
                return 25;
            case 21:
                return 5;
            case 22:
                return 17;
            case 23:
                return 18;
            case 24:
                return 19;
            case 25:
                return 13;
            case 26:
                return 4;
            default:
                return -1;
        }
    }
    
    /**
     * Maps table index 0 to 25 onto Pi4J RaspiPin constants and returns null for any other index.
     */
    static com.pi4j.io.gpio.Pin GetGpioPinFromIndex(byte Index)
    {
        switch(Index)
        {
            case 0:
                return RaspiPin.GPIO_08;
            case 1:
                return RaspiPin.GPIO_09;
            case 2:
                return RaspiPin.GPIO_07;
            case 3:
                return RaspiPin.GPIO_00;
            case 4:
                return RaspiPin.GPIO_02;
            case 5:
                return RaspiPin.GPIO_03;
            case 6:
                return RaspiPin.GPIO_12;
            case 7:               
                return RaspiPin.GPIO_13;
            case 8:
                return RaspiPin.GPIO_14;
            case 9:
                return RaspiPin.GPIO_21;
            case 10:
                return RaspiPin.GPIO_22;
            case 11:
                return RaspiPin.GPIO_23;
            case 12:
                return RaspiPin.GPIO_24;
            case 13:
                return RaspiPin.GPIO_25;
            case 14:
                return RaspiPin.GPIO_15;
            case 15:
                return RaspiPin.GPIO_16;
            case 16:
                return RaspiPin.GPIO_01;
            case 17:
                return RaspiPin.GPIO_04;
            case 18:
                return RaspiPin.GPIO_05;
            case 19:
                return RaspiPin.GPIO_06;
            case 20:
                return RaspiPin.GPIO_10;
            case 21:
                return RaspiPin.GPIO_11;
            case 22:
                return RaspiPin.GPIO_26;
            case 23:
                return RaspiPin.GPIO_27;
            case 24:
                return RaspiPin.GPIO_28;
            case 25:
                return RaspiPin.GPIO_29;
            default:
                return null;
        }
    }
    
    /**
     * Recovers the pin number from the name Pi4J gives a RaspiPin constant, "GPIO n", for the 26
     * pins used here; any other name returns 0. RaspiPin follows WiringPi numbering, which is what
     * ReadAllInput passes to digitalRead.
     */
    static int GetGpioPinNoFromName(String Name)
    {
        switch(Name)
        {
            case "GPIO 8":
                return 8;
            case "GPIO 9":
                return 9;
            case "GPIO 7":
                return 7;
            case "GPIO 0":
                return 0;
            case "GPIO 2":
                return 2;
            case "GPIO 3":
                return 3;
            case "GPIO 12":                
                return 12;
            case "GPIO 13": 
                return 13;
            case "GPIO 14":
                return 14;
            case "GPIO 21":
                return 21;
            case "GPIO 22":
                return 22;
            case "GPIO 23":
                return 23;
            case "GPIO 24":
                return 24;
            case "GPIO 25":
                return 25;
            case "GPIO 15":
                return 15;
            case "GPIO 16":
                return 16;
            case "GPIO 1":
                return 1;
            case "GPIO 4":
                return 4;
            case "GPIO 5":
                return 5;
            case "GPIO 6":
                return 6;
            case "GPIO 10":
                return 10;
            case "GPIO 11":
                return 11;
            case "GPIO 26":
                return 26;
            case "GPIO 27":
                return 27;
            case "GPIO 28":
                return 28;
            case "GPIO 29":
                return 29;
            default:
                return 0;
        }
    }

    /**
     * Decodes four setup bytes into the serial line settings and opens the port. Offset 3870 bit 0
     * selects two stop bits; its upper bits, taken with an unsigned shift, pick 5, 6 or 7 data
     * bits, anything else 8. Example: 15 gives 15&1 = 1, two stop bits, and 15>>>1 = 7 data bits.
     * A negative byte is promoted to a negative int first, so >>> yields a large number and 8 data
     * bits.
     */
    static void ConfigSerial() throws InterruptedException, IOException
    {
        com.pi4j.io.serial.StopBits Sb;
        if((PlcSetupEprom[3870]&1)==1)
        {
            Sb=com.pi4j.io.serial.StopBits._2;
        }
        else
        {
            Sb=com.pi4j.io.serial.StopBits._1;
        }
      
        com.pi4j.io.serial.DataBits Db;
        switch(PlcSetupEprom[3870]>>>1)
        {
            case 5:
                Db=com.pi4j.io.serial.DataBits._5;
                break;
            case 6:
                Db=com.pi4j.io.serial.DataBits._6;
                break;
            case 7:
                Db=com.pi4j.io.serial.DataBits._7;
                break;
            default:
                Db=com.pi4j.io.serial.DataBits._8;
                break;
        }
        
        com.pi4j.io.serial.Baud Bd;
        // Offset 3871 picks the baud rate, with 8 and above or negative values giving 230400. Each
        // doubling of the rate halves ByteTransmitTime and CharTimeOutSet, the latter staying at 1
        // from 19200 up; SerialWrite uses ByteTransmitTime to estimate SendTime.
        switch(PlcSetupEprom[3871])
        {
            case 0:
                CharTimeOutSet=16;
                Bd=com.pi4j.io.serial.Baud._1200;
                ByteTransmitTime=11.0F;
                break;
            case 1:
                CharTimeOutSet=8;
                Bd=com.pi4j.io.serial.Baud._2400;
                ByteTransmitTime=5.5F;
                break;
            case 2:
                CharTimeOutSet=4;
                Bd=com.pi4j.io.serial.Baud._4800;
                ByteTransmitTime=2.75F;
                break;
            case 3:
                CharTimeOutSet=2;
                Bd=com.pi4j.io.serial.Baud._9600;
                ByteTransmitTime=1.375F;
                break;
            case 4:
                CharTimeOutSet=1;
                Bd=com.pi4j.io.serial.Baud._19200;
                ByteTransmitTime=0.6875F;
                break;
            case 5:
                CharTimeOutSet=1;
                Bd=com.pi4j.io.serial.Baud._38400;
                ByteTransmitTime=0.3438F;
                break;
            case 6:
                CharTimeOutSet=1;
                Bd=com.pi4j.io.serial.Baud._57600;
                ByteTransmitTime=0.2292F;
                break;
            case 7:
                CharTimeOutSet=1;
                Bd=com.pi4j.io.serial.Baud._115200;
                ByteTransmitTime=0.1146F;
                break;
            default:
                CharTimeOutSet=1;
                Bd=com.pi4j.io.serial.Baud._230400;
                ByteTransmitTime=0.0573F;
                break;
        }
        
        com.pi4j.io.serial.Parity Pt;       
        // Offset 3872 packs parity in bits 0 to 2 and flow control from bit 3 up. Example: 12
        // gives 12&7 = 4, no parity, and 12>>>3 = 1, software flow control.
        switch(PlcSetupEprom[3872]&7)
        {
            case 0:
                Pt=com.pi4j.io.serial.Parity.ODD;
                break;
            case 1:
                Pt=com.pi4j.io.serial.Parity.EVEN;
                break;
            case 2:
                Pt=com.pi4j.io.serial.Parity.MARK;
                break;
            case 3:
                Pt=com.pi4j.io.serial.Parity.SPACE;
                break;
            default:
                Pt=com.pi4j.io.serial.Parity.NONE;
                break;
        }
        
        com.pi4j.io.serial.FlowControl Fc;
        switch(PlcSetupEprom[3872]>>>3)
        {
            case 0:
                Fc=com.pi4j.io.serial.FlowControl.HARDWARE;
                break;
            case 1:
                Fc=com.pi4j.io.serial.FlowControl.SOFTWARE;
                break;
            default:
                Fc=com.pi4j.io.serial.FlowControl.NONE;
                break;
        }   
        Config= new SerialConfig();
        // The device path is fixed; SerialPort registers the receive listener before opening the
        // port with this configuration.
        Config.device("/dev/ttyAMA0").baud(Bd).dataBits(Db).parity(Pt).stopBits(Sb).flowControl(Fc);
        SerialPort();
    }
       
    /**
     * Registers a listener that appends received bytes to RcvBuffer, then opens the port; an
     * IOException on opening is logged through AddLog rather than thrown, so Init continues.
     */
    static void  SerialPort() throws InterruptedException, IOException
    {
        Serial.addListener(new com.pi4j.io.serial.SerialDataEventListener()
                            {
                                public void dataReceived(com.pi4j.io.serial.SerialDataEvent event)
                                {	
                                    // Every received chunk resets CharTimeOut to 0 and sets
                                    // SerDataStart before its bytes are stored.
                                    CharTimeOut=0;
                                    SerDataStart=true;
                                    try
                                    {
                                        byte[] RcvByte = event.getBytes();
                                        for( int i=0;i<RcvByte.length;i++)
                                        {
                                            // RcvBuffer takes at most 262 bytes; once RcvBufferCnt
                                            // reaches 262, further bytes in this and later events
                                            // are dropped until the count is lowered.
                                            if (RcvBufferCnt<262)
                                            {
                                                RcvBuffer[RcvBufferCnt++] = RcvByte[i];
                                            }
                                        }
                                    }
                                    catch( IOException ex)
                                    {
                                        try 
                                        {
                                            AddLog("Hardware.SerialPort 1 "+ex.toString());
                                        } 
                                        catch (IOException ex1) 
                                        {                               
                                        }
                                    }
                                }     
                            });
        try
        {
            Serial.open(Config);
        }
        catch (IOException ex)
        {
            try
            {
                AddLog("Hardware.SerialPort 2 "+ex.toString());
            }
            catch (IOException ex1)
            {
            }
        }
    }
    
    /**
     * Raises Rs485Enb when that pin exists, estimates SendTime as the frame length times
     * ByteTransmitTime plus 3.0, then writes the frame; write errors are logged, not thrown.
     * Example: 8 bytes at 9600 baud give 8 × 1.375 + 3.0 = 14.0.
     */
    static void SerialWrite(byte[] SendBuffer)
    {
        try 
        {
            if(Rs485Enb!=null)
            {
                Rs485Enb.high();
            }
            SendTime=SendBuffer.length*ByteTransmitTime;
            SendTime+=3.0;
            Serial.write(SendBuffer);
        } 
        catch (IOException ex)
        {
            try 
            {
                AddLog("Hardware.SerialWrite " +ex.toString());
            } 
            catch (IOException ex1) 
            {
            }
        }
    }
    
    /**
     * Copies output bits from PlcIO starting at DQStrAdr: only provisioned slots consume a bit, so
     * the k-th output in index order, counting from 0, takes bit k%8 of byte DQStrAdr + k/8.
     * Example: outputs in slots 3, 7 and 12 take bits 0, 1 and 2 of the first byte; a ninth output
     * would take bit 0 of the next byte.
     */
    static void  SetAllOutput()
    {       
        int IOIndex=0;
        int BitIndex=0;
        for(int i=0;i<Output.length;i++)
        {
            if(Output[i]!=null)
            {
                if ((PlcIO[DQStrAdr+IOIndex]&(1<<BitIndex)) != 0) 
                {                   
                    Output[i].high();
                } 
                else 
                {
                    Output[i].low();
                }
                if(++BitIndex>7)
                {
                    IOIndex++;
                    BitIndex=0;
                }
            }
        }
    }

    /**
     * Packs input levels into PlcIO from DIStrAdr with the same numbering as SetAllOutput, setting
     * or clearing each bit so it matches the current read; bits after the last input in the final
     * byte keep their old values.
     */
    static void ReadAllInput()
    {
        int IOIndex=0;
        int BitIndex=0;
        for(int i=0;i<Input.length;i++)
        {
            if(Input[i]!=null)
            {
                if(com.pi4j.wiringpi.Gpio.digitalRead(IOPinNo[i])==1)
                {
                    PlcIO[DIStrAdr+IOIndex]|=(1<<BitIndex);
                }
                else
                {
                    PlcIO[DIStrAdr+IOIndex]&=~(1<<BitIndex);
                }
                if(++BitIndex>7)
                {
                    IOIndex++;
                    BitIndex=0;
                }
            }
        }
    }   
 
    /**
     * Exchanges one frame with each module described in PlcSetupEprom from offset 4096. Each
     * record starts with its length L, so the next record begins L+1 bytes later, and a first byte
     * of -1 ends the list; byte 1 is the module type echoed in reply byte 0, byte 2 the read
     * length, byte 3 the write length, bytes 4 to 7 two big-endian PlcIO addresses, and byte L the
     * rack number. Returns 0 on success, 1 after a checksum failure, 2 for a wrong echo or a data
     * block access under PrgErr.
     */
    static int ReadWriteIO(int CycleNo) throws IOException
    {
        int VarAdr;
        byte LoopCommand;
        int frameLength,ModuleCnt,EprAdr;
        int ModuleResult,ConsOfset,ConsCnt;
        int DbNo,DbCnt,DbIndex;

        // With no chip-select pin configured, or SPI off in the setup, there is no module bus,
        // and the call counts as success.
        if(SpiCsOutput==null||Spi==null)
        {
            return 0;
        }
        // Lowered once for the whole walk; every module frame is sent byte by byte under it, and
        // it is raised after the loop ends.
        SpiCsOutput.low();
            
        LastBlockType=8;
        LastBlockNumber=0;
        CpDbNotFound=0;
        RackNo=-1;
        ModuleNo=0;
        EprAdr=4096;
        ModuleCnt=1;
        ModuleResult=0;
        LoopCommand=PlcSetupEprom[EprAdr];
        // The list is empty: chip select is raised again, as after a walk over the modules.
        if(LoopCommand==-1)
        {
            SpiCsOutput.high();
            return 0;
        }
        while(LoopCommand!=-1)
        {
            ConsOfset=4;
            ConsCnt=0;
            // The rack number sits in the record's last byte, EprAdr + L. A new rack restarts
            // counting at 1 for rack 0 and at 0 for others, and each further record in the same
            // rack adds one: racks 0, 0, 1, 1 give module numbers 1, 2, 0, 1.
            if(RackNo!=PlcSetupEprom[EprAdr+PlcSetupEprom[EprAdr]])
            {
                RackNo=PlcSetupEprom[EprAdr+PlcSetupEprom[EprAdr]];
                if(RackNo==0)
                {
                    ModuleNo=1;
                }
                else
                {
                    ModuleNo=0;
                }
            }
            else
            {
                ModuleNo++;
            }
            // ConsOfset is where the record's constant bytes start: 4, plus 2 when a read length
            // is set and 2 when a write length is set, so 8 for a module that both reads and
            // writes.
            if(PlcSetupEprom[EprAdr+2]!=0)
            {
                ConsOfset+=2;
            }
            if(PlcSetupEprom[EprAdr+3]!=0)
            {
                ConsOfset+=2;
            }
            // Type 50 gets a fixed 40-byte frame: the type, the write bytes from PlcIO, 32 bytes
            // of a data block, the record's constants, padding bytes equal to their position and a
            // CRC in byte 39.
            if(PlcSetupEprom[EprAdr+1]==50)//CP module
            {
                frameLength=40;
                DbCnt=0;
                WriteData[0]=PlcSetupEprom[EprAdr+1];
                VarAdr=((Helper.UByteToShort(PlcSetupEprom[EprAdr+6])<<8)|(Helper.UByteToShort(PlcSetupEprom[EprAdr+7])));
                // The first write-source byte selects the data block window: bits 5 to 7 give the
                // start index 0, 32, ..., 224, and bit 0 chooses the block number from record byte
                // 13 or 15, plus one. SpiGetDataForCP takes the block number from bytes 12 and 14
                // instead.
                DbIndex=Helper.UByteToShort((byte) (PlcIO[VarAdr]&224));
                if((PlcIO[VarAdr]&1)==0)
                {
                   DbNo=Helper.UByteToShort(PlcSetupEprom[EprAdr+13])+1;
                }
                else
                {
                   DbNo=Helper.UByteToShort(PlcSetupEprom[EprAdr+15])+1;
                }
                for(int i=0;i<frameLength;i++)
                {
                    if(i>0)
                    {
                        if(i<PlcSetupEprom[EprAdr+3]+1)
                        {
                            WriteData[i]=PlcIO[VarAdr++];
                        }
                        else if(DbCnt<32)
                        {
                            // While PrgErr is nonzero the block bytes are sent as zeros, and only
                            // the first such module is recorded in the CpDb fields for the
                            // diagnostic after the walk.
                            if(PrgErr==0)
                            {
                                WriteData[i]=Helper.GetDbSigByte(DbNo,DbIndex+DbCnt);
                                DbCnt++;
                            }
                            else
                            {
                               WriteData[i]=0;
                               DbCnt++;
                               if(CpDbNotFound==0)
                               {
                                    CpDbNotFound=DbNo;
                                    CpDbCallRackNo=RackNo;
                                    CpDbCallModNo=ModuleNo;
                                    CpDbCallModEprAdr=EprAdr;
                                }
                            }
                        }
                        else if((ConsOfset+ConsCnt+4)<PlcSetupEprom[EprAdr])
                        {
                            // Here the constants stop at record byte L-5, four bytes earlier than
                            // for the other module kinds.
                            WriteData[i]=PlcSetupEprom[EprAdr+ConsOfset+ConsCnt];
                            ConsCnt++;
                        }
                        else if(i<(frameLength-1))
                        {
                            WriteData[i]=(byte)i;
                        }
                        else
                        {
                            // The CRC covers bytes 0 to 38, all of which are already filled when
                            // the loop reaches the last position.
                            WriteData[i]=CRC.Make8(WriteData, 0, frameLength-1);
                        }
                    }
                    // Each byte is its own one-byte transfer; the byte clocked back at position i
                    // is stored in ReadData[i], so the reply frame lines up with the sent one.
                    ReadSpiByte=Spi.write(WriteData,i,1);
                    ReadData[i]=ReadSpiByte[0];
                }
                ModuleResult=SpiGetDataForCP(frameLength,EprAdr,ModuleCnt);
            }
            else if((PlcSetupEprom[EprAdr+2]!=0) & (PlcSetupEprom[EprAdr+3]!=0))//Normal Read and Write
            {
                // The frame must hold the read reply and the write data, each plus type and CRC,
                // and also the type, write bytes, the L-8 constants and CRC, which is write length
                // + L - 6. Example: read 4, write 2, L 10 gives max(6, 4, 6) = 6 bytes: type, two
                // PlcIO bytes, constants from record bytes 8 and 9, CRC; the reply holds the echo,
                // four data bytes and its CRC.
                frameLength=PlcSetupEprom[EprAdr+2]+2;
                if(frameLength<PlcSetupEprom[EprAdr+3]+2)
                {
                    frameLength=PlcSetupEprom[EprAdr+3]+2;
                }
                if((PlcSetupEprom[EprAdr]-6+PlcSetupEprom[EprAdr+3])>frameLength)
                {
                    frameLength=(PlcSetupEprom[EprAdr]-6+PlcSetupEprom[EprAdr+3]);
                }
                WriteData[0]=PlcSetupEprom[EprAdr+1];
                // Write data comes from the address in bytes 6 and 7; the address in bytes 4 and 5
                // is where SpiGetData stores the read data.
                VarAdr=((Helper.UByteToShort(PlcSetupEprom[EprAdr+6])<<8)|(Helper.UByteToShort(PlcSetupEprom[EprAdr+7])));
                for(int i=0;i<frameLength;i++)
                {
                    if(i>0)
                    {
                        if(i<PlcSetupEprom[EprAdr+3]+1)
                        {
                            WriteData[i]=PlcIO[VarAdr++];
                        }
                        else if((ConsOfset+ConsCnt)<PlcSetupEprom[EprAdr])
                        {
                            WriteData[i]=PlcSetupEprom[EprAdr+ConsOfset+ConsCnt];
                            ConsCnt++;
                        }
                        else if(i<(frameLength-1))
                        {
                            WriteData[i]=(byte)i;
                        }
                        else
                        {
                            WriteData[i]=CRC.Make8(WriteData, 0, frameLength-1);
                        }
                    }
                    ReadSpiByte=Spi.write(WriteData,i,1);                       
                    ReadData[i]=ReadSpiByte[0];
                }                
                ModuleResult=SpiGetData(true,frameLength,EprAdr,ModuleCnt);
            }                  
            else if(PlcSetupEprom[EprAdr+3]!=0)//Write only        
            {
                // Write-only frames have no padding: after the write bytes and the L-6 constants
                // the next position gets the CRC, and the frame is sized as write length + L - 4
                // so the CRC lands last. Example: write 3, L 8 gives max(5, 7) = 7 bytes: type,
                // three data bytes, constants from record bytes 6 and 7, CRC.
                frameLength=PlcSetupEprom[EprAdr+3]+2;
                if((PlcSetupEprom[EprAdr]-4+PlcSetupEprom[EprAdr+3])>frameLength)
                {
                    frameLength=(PlcSetupEprom[EprAdr]-4+PlcSetupEprom[EprAdr+3]);
                }
                WriteData[0]=PlcSetupEprom[EprAdr+1];
                // Write-only modules take their source address from bytes 4 and 5, and SpiGetData
                // is called with ReadEnb false, so the reply is checked but not stored.
                VarAdr=((Helper.UByteToShort(PlcSetupEprom[EprAdr+4])<<8)|(Helper.UByteToShort(PlcSetupEprom[EprAdr+5])));
                for(int i=0;i<frameLength;i++)
                {
                    if(i>0)
                    {
                        if(i<PlcSetupEprom[EprAdr+3]+1)
                        {
                            WriteData[i]=PlcIO[VarAdr++];
                        }
                        else if((ConsOfset+ConsCnt)<PlcSetupEprom[EprAdr])
                        {
                            WriteData[i]=PlcSetupEprom[EprAdr+ConsOfset+ConsCnt];
                            ConsCnt++;
                        }
                        else
                        {
                            WriteData[i]=CRC.Make8(WriteData, 0, frameLength-1);
                        }
                    }
                    ReadSpiByte=Spi.write(WriteData,i,1);
                    ReadData[i]=ReadSpiByte[0];
                }     
                ModuleResult=SpiGetData(false,frameLength,EprAdr,ModuleCnt);
            }
            else//Read only
            {
                // Read-only frames carry no PlcIO data: the type, the L-6 constants, padding bytes
                // equal to their position, then the CRC, in at least read length + 2 bytes so the
                // reply fits. Example: read 3, L 6 has no constants and sends the type, 1, 2, 3
                // and the CRC.
                frameLength=PlcSetupEprom[EprAdr+2]+2;
                if((PlcSetupEprom[EprAdr]-4)>frameLength)
                {
                    frameLength=(PlcSetupEprom[EprAdr]-4);
                }
                WriteData[0]=PlcSetupEprom[EprAdr+1];
                for(int i=0;i<frameLength;i++)
                {
                    if(i>0)
                    {
                        if((ConsOfset+ConsCnt)<PlcSetupEprom[EprAdr])
                        {
                            WriteData[i]=PlcSetupEprom[EprAdr+ConsOfset+ConsCnt];
                            ConsCnt++;
                        }
                        else if(i<(frameLength-1))
                        {
                            WriteData[i]=(byte)i;
                        }
                        else
                        {
                            WriteData[i]=CRC.Make8(WriteData, 0, frameLength-1);
                        }
                    }
                    ReadSpiByte=Spi.write(WriteData,i,1);
                    ReadData[i]=ReadSpiByte[0];
                }             
                ModuleResult=SpiGetData(true,frameLength,EprAdr,ModuleCnt);
            }
                    
            // Any nonzero result stops the walk with EprAdr still on the failing record, which the
            // diagnostics below use; running past the end of PlcSetupEprom also ends the list.
            if(ModuleResult==0)
            {
                EprAdr+=PlcSetupEprom[EprAdr]+1;
                if(EprAdr>=PlcSetupEprom.length)
                {
                    LoopCommand=-1;
                }
                else
                {
                    LoopCommand=PlcSetupEprom[EprAdr];
                }
            }
            else
            {
                LoopCommand=-1;
            }
            ModuleCnt++;
        }
        SpiCsOutput.high();
 
        // SpiGetData and SpiGetDataForCP return only 0, -1 or -2, so the default branch handles
        // success. In it a recorded CpDbNotFound turns success into 2, with a diagnostic for that
        // module chosen by PlcEprom[1] as in the failure branches.
        switch(ModuleResult)
        {
            default:
                if(CpDbNotFound!=0)
                {
                    switch(PlcEprom[1])
                    {
                        case 1:
                            PlcEprom[1]=0;
                            Helper.Diagnostic(13, CpDbCallRackNo, PlcSetupEprom[CpDbCallModEprAdr+1], CpDbCallModNo);
                            break;
                        case 2:
                            PlcEprom[1]=3;
                            Helper.Diagnostic(13, CpDbCallRackNo, PlcSetupEprom[CpDbCallModEprAdr+1], CpDbCallModNo);
                            break;
                        default:
                            PlcEprom[1]=0;
                            break;
                    }                
                    return 2;
                }
                // A negative CycleNo that succeeds waits 100 ms and runs the walk again with
                // CycleNo 0, returning that second pass's result; an interrupted sleep is ignored.
                if(CycleNo<0)
                {
                    try
                    {
                        Thread.sleep(100);
                    }
                    catch (InterruptedException ex)
                    {
                    }
                    return ReadWriteIO(0);
                }
                else
                {
                    return 0;
                }
            // A checksum failure with negative CycleNo is not retried: it waits 100 ms and returns
            // 1, reporting the module only when CycleNo is -3 or lower. From 0 upward the walk
            // repeats with CycleNo increased until it reaches 5, so a call with 0 makes up to six
            // walks before reporting and returning 1.
            case -1:
                if(CycleNo<0)
                {
                    if(CycleNo<=-3)
                    {
                        PlcEprom[1]=0;
                        Helper.Diagnostic(13, RackNo, PlcSetupEprom[EprAdr+1], ModuleNo);
                    }
                    try
                    {
                        Thread.sleep(100);
                    }
                    catch (InterruptedException ex)
                    {
                    }
                    return 1;
                }
                else
                {
                    if(CycleNo<5)
                    {
                        CycleNo++;
                        return ReadWriteIO(CycleNo);
                    }
                    else
                    {
                        // PlcEprom[1] decides the report: 1 is reset to 0 and 2 set to 3, both
                        // with diagnostic 13 for the failing module; any other value is set to 0
                        // with no diagnostic.
                        switch(PlcEprom[1])
                        {
                            case 1:
                                PlcEprom[1]=0;
                                Helper.Diagnostic(13, RackNo, PlcSetupEprom[EprAdr+1], ModuleNo);
                                break;
                            case 2:
                                PlcEprom[1]=3;
                                Helper.Diagnostic(13, RackNo, PlcSetupEprom[EprAdr+1], ModuleNo);
                                break;
                            default:
                                PlcEprom[1]=0;
                                break;
                        }
                        return 1;
                    }
                }
            // A wrong type echo is not retried: it is reported under the same PlcEprom[1] rule and
            // returns 2.
            case -2:                
                switch(PlcEprom[1])
                {
                    case 1:
                        PlcEprom[1]=0;
                        Helper.Diagnostic(13, RackNo, PlcSetupEprom[EprAdr+1], ModuleNo);
                        break;
                    case 2:
                        PlcEprom[1]=3;
                        Helper.Diagnostic(13, RackNo, PlcSetupEprom[EprAdr+1], ModuleNo);
                        break;
                    default:
                        PlcEprom[1]=0;
                        break;
                }
                return 2;
        }       
    }

    /**
     * Checks a reply frame in ReadData: the CRC of bytes 0 to length-2 must equal the last byte,
     * else diagnostic 11 and -1; the echoed byte 0 must equal the record's type byte, else
     * diagnostic 11 and -2. On success with ReadEnb set, bytes 1 up to the read length are copied
     * to PlcIO from the address in record bytes 4 and 5, and 0 is returned.
     */
    static byte SpiGetData(boolean ReadEnb,int ReadDataLength,int EprAdr,int ModuleCnt)
    {
        int VarAdr;
        if(CRC.Make8(ReadData, 0,ReadDataLength-1)==ReadData[ReadDataLength-1])
        {
            if(PlcSetupEprom[EprAdr+1]==ReadData[0])
            {
                if(ReadEnb)
                {
                    VarAdr=((Helper.UByteToShort(PlcSetupEprom[EprAdr+4])<<8)|(Helper.UByteToShort(PlcSetupEprom[EprAdr+5])));
                    for(int i=1;i<=PlcSetupEprom[EprAdr+2];i++)
                    {
                        PlcIO[VarAdr++]=ReadData[i];
                    }
                }
            }
            else
            {
                Helper.Diagnostic(11,RackNo, PlcSetupEprom[EprAdr+1], ModuleNo);
                return -2;
            }
            return 0;
        }
        else
        {
           Helper.Diagnostic(11, RackNo,PlcSetupEprom[EprAdr+1],ModuleNo);
           return -1;
        }
    }

    /**
     * Same checks as SpiGetData for a 40-byte CP reply. On success reply bytes 1 and 2 go to PlcIO
     * at the address in record bytes 4 and 5, and bytes 3 to 34, thirty-two in all, go into a data
     * block whose window and block choice come from the newly stored first byte as on the send
     * side. While PrgErr is nonzero nothing is stored and the first such module is recorded in the
     * CpDb fields.
     */
    static byte SpiGetDataForCP(int ReadDataLength,int EprAdr,int ModuleCnt)
    {
        int VarAdr,DbIndex,DbNo;
        if(CRC.Make8(ReadData, 0,ReadDataLength-1)==ReadData[ReadDataLength-1])
        {
            if(PlcSetupEprom[EprAdr+1]==ReadData[0])
            {
                VarAdr=((Helper.UByteToShort(PlcSetupEprom[EprAdr+4])<<8)|(Helper.UByteToShort(PlcSetupEprom[EprAdr+5])));
                PlcIO[VarAdr]=ReadData[1];
                PlcIO[VarAdr+1]=ReadData[2];
                
                DbIndex=Helper.UByteToShort((byte) (PlcIO[VarAdr]&224));
                if((PlcIO[VarAdr]&1)==0)
                {
                    DbNo=Helper.UByteToShort(PlcSetupEprom[EprAdr+12])+1;
                }
                else
                {
                    DbNo=Helper.UByteToShort(PlcSetupEprom[EprAdr+14])+1;                           
                }                
                for(int i=3;i<=34;i++)
                {
                    if(PrgErr==0)
                    {
                        Helper.SetDbSigByte(DbNo, DbIndex++,ReadData[i]);
                    }
                    else if(CpDbNotFound==0)
                    {
                        CpDbNotFound=DbNo;
                        CpDbCallRackNo=RackNo;
                        CpDbCallModNo=ModuleNo;
                        CpDbCallModEprAdr=EprAdr;
                    }
                }
            }
            else
            {
                Helper.Diagnostic(11,RackNo, PlcSetupEprom[EprAdr+1], ModuleNo);
                return -2;
            }
            return 0;
        }
        else
        {
           Helper.Diagnostic(11, RackNo,PlcSetupEprom[EprAdr+1],ModuleNo);
           return -1;
        }
    }
}
