/*
 * Runs a small controller runtime around two in-memory byte images: a 128 KiB program image and a
 * setup image. Each is restored at start from its own file, checked with CRC32, and saved back on
 * power loss and at JVM shutdown. main installs a shutdown hook, calls Init and CreatEprom, then
 * loops with a 1 ms sleep per pass. Each pass serves serial Modbus and the run/stop button,
 * releases due status-block entries and acts on the run state in PlcEprom[1] by passing block
 * addresses from the setup image to Network. It then refreshes I/O, watches the shutdown-detect
 * input and times the pass for the watchdog. The state is static and shared with other classes,
 * and the hook joins the main thread before it touches that state.
 */
package AlbeVik;

import com.pi4j.wiringpi.Gpio;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class AlbeVik
{
    /**
     * Firmware version stamped into setup byte 3856 by Init and DefaultEprom; ReadEprom does not
     * compare it.
     */
    final static byte PLCFRMVER = 2;
    final static byte PLCTYPE = 1;
    /**
     * Program image, 131072 bytes. Byte 0 bit 0 marks the first cyclic pass after a start, and
     * byte 1 is the run state (1 start, 2 cyclic, 3 stop, 0 stopped). Bytes 12..13 and 14..15 hold
     * the last and the longest timed pass in ms, high byte first. The stored CRC covers only bytes
     * 16 onward, so these state and timing bytes are outside it.
     */
    static byte[] PlcEprom = new byte[128 * 1024];
    /**
     * Setup image, 256*35+16 = 8976 bytes, saved with a CRC over all of it. It holds three-byte
     * block addresses (start 0..2, stop 5..7, cyclic 15..17, first byte -1 meaning none) and the
     * settings StartUp reads from bytes 3866..3894.
     */
    static byte[] PlcSetupEprom = new byte[256 * 35 + 16];
    /**
     * Logical I/O area of 3584 bytes, zeroed by StartUp and on every stopped pass.
     */
    static byte[] PlcIO = new byte[3584];
    static byte[][][] FbTemp = new byte[64 + 1][8][5];
    /**
     * ShutDown steps: -1 while starting or after a save, 0 once Init has finished, 2 when the
     * shutdown-detect input goes low, 3 once a stop has been requested. LastRunMode keeps the
     * previous pass's run state so the stopped branch can find the pass on which the state became
     * 0.
     */
    static byte LastBlockType, LastEprIndex, Restart, RequiredStart, LastRunMode, PrgErr, ShutDown;
    static int LastBlockNumber, RunBtnSeal;
    static int WriteEpromDelay = 0;
    static int WriteCount;
    /**
     * Only index 0 is set in this class, each time with a 24-bit block address from the setup
     * image, just before Network.Network() is called.
     */
    static int[] LastEprAddress = new int[64 + 1];
    static short MilliSecond;
    static boolean WatchDogEnb, WatchDogCancel;
    /**
     * Pass-time limit in ms; it is 100 until StartUp loads it from setup bytes 3866..3867, whose
     * defaults 0 and 100 also give 100.
     */
    static int WatchDogSet = 100;
    static int WatchDogAct, CycMax = 0;
    /**
     * Between passes this holds the nanoTime stamp of the last timed pass; during the watchdog
     * stage it briefly holds the elapsed milliseconds.
     */
    static long CycWdt;
    static byte[] RcvBuffer = new byte[255 + 8];
    static int RcvBufferCnt;
    static int CharTimeOut, CharTimeOutSet;
    static float SendTime;
    static float ByteTransmitTime;
    static byte StatusBlockType, StatusBlockNumber;
    static boolean SerDataStart, SerDataAvailable;
    static byte ModbusAddress;
    /**
     * StatusBlockDelay, StatusBlockSocketFirst and StatusBlockTcpBufferFirst are parallel lists,
     * so index i in each belongs to one pending entry. The main loop appends an entry to
     * StatusBlockSocket and StatusBlockTcpBuffer once its delay is below 1, then drops it from all
     * three.
     */
    static ArrayList<Integer> StatusBlockDelay = new ArrayList<>();
    static ArrayList<Socket> StatusBlockSocket = new ArrayList<>();
    static ArrayList<byte[]> StatusBlockTcpBuffer = new ArrayList<>();
    static ArrayList<Socket> StatusBlockSocketFirst = new ArrayList<>();
    static ArrayList<byte[]> StatusBlockTcpBufferFirst = new ArrayList<>();
    static ArrayList<Integer> StatusBlockTcpRemove = new ArrayList<>();
    static int DIStrAdr;
    static int DQStrAdr;
    static int IntStrAdr;
    static boolean InterruptActive;
    static int InterruptActual, InterruptSet;
    static int[] TimerActive = new int[255 + 1];
    static long[] TimerSetValue = new long[255 + 1];
    static int[] PwmActive = new int[255 + 1];
    static long[] PwmSetPeriod = new long[255 + 1];
    static long[] PwmValue = new long[255 + 1];
    static int[] PidActive = new int[255 + 1];
    static long[] PidPeriod = new long[255 + 1];
    static float[][] PidError = new float[255 + 1][3];
    static boolean SerialSendOk, SerialBusy, SerialRcvActPlcCode;
    static volatile boolean ShutDownHook;                       // set by the shutdown hook: the main loop ends before its next pass

    public static void main(String[] args) throws Exception
    {
//****************  Shutdown hook: stop the program and save the eprom  **************** 
        final Thread MainLoop = Thread.currentThread();
        Runtime.getRuntime().addShutdownHook(new Thread()
        {
            @Override
            public void run()
            {
                // The main loop finishes the pass it is in and ends, so the stop block and the
                // saves below do not run beside a cycle.
                ShutDownHook = true;
                try
                {
                    // main returns at its next ShutDownHook check, right after the 1 ms sleep, so
                    // the wait lasts one pass. If a power-loss restart is under way, the wait also
                    // includes its 3 s pause and Init.
                    MainLoop.join();
                }
                catch (InterruptedException ex)
                {
                }
                PrgErr = 0;
                // Runs the stop block (setup bytes 5..7, block number 3) once, the same way state
                // 3 of the main loop does, unless byte 5 is -1.
                LastEprAddress[0] = Helper.UByteToShort(PlcSetupEprom[5]) << 16 | Helper.UByteToShort(PlcSetupEprom[6]) << 8 | Helper.UByteToShort(PlcSetupEprom[7]);
                LastEprIndex = 0;
                if (PlcSetupEprom[5] != -1)                         //exist address
                {
                    LastBlockType = 1;
                    LastBlockNumber = 3;
                    try
                    {
                        Network.Network();
                        Network.ClearEthArray();
                    }
                    catch (IOException | InterruptedException ex)
                    {
                        try
                        {
                            AddLog("AlbeVik.main 1 " + ex.toString());
                        }
                        catch (IOException ex1)
                        {
                        }
                    }
                }
                // The run state is recorded in byte 3890 before it is cleared, so a later start in
                // start-up mode 0 resumes running if the program was running here.
                if (PlcEprom[1] != 0)
                {
                    PlcSetupEprom[3890] = 1;
                }
                else
                {
                    PlcSetupEprom[3890] = 0;
                }
                PlcEprom[1] = 0;
                Helper.Diagnostic(7, 0, 0, 0);
                try
                {
                    // Hardware is released before the images are saved. If DeInit throws an
                    // IOException, WriteEprom and the reset of ShutDown are skipped and only the
                    // error is logged.
                    Hardware.DeInit();
                    WriteEprom();
                    ShutDown = -1;
                }
                catch (IOException ex)
                {
                    try
                    {
                        AddLog("AlbeVik.main 2 " + ex.toString());
                    }
                    catch (IOException ex1)
                    {
                    }
                }
            }
        });

        CRC.CreateTable();
        ShutDown = -1;                                          // clear shutdown var for init restart
        // Init loads or rebuilds both images and starts the timers. CreatEprom then writes an
        // image file only if it is missing or has the wrong length, and creates the log on first
        // run.
        Init();
        CreatEprom();

        for (;;)
        {
//****************  Loop for PLC run,1ms tick,Slot ask, Slot cylic, Physical I/O update  ****************  
            Thread.sleep(1);
            if (ShutDownHook)
            {
                return;
            }
            // In normal running ShutDown is -1 or 0 here; once a power-loss sequence has begun (2
            // or 3), serial and button handling are skipped.
            if (ShutDown < 2)
            {
//****************************  Serial data available  *************************************
                if (SerDataAvailable)
                {
                    // Serial frames go to Modbus RTU only when setup byte 3869 is 1 and
                    // SerialRcvActPlcCode is false.
                    if (PlcSetupEprom[3869] == 1)
                    {
                        if (!SerialRcvActPlcCode)
                        {
                            Modbus.RTU();
                        }
                    }
                }
//****************  RunStopButton connected NO , low input  ***********************

                if (Hardware.RunStopButton != null)
                {
                    // A reading of 1 while the seal is 0 toggles the run state: from stopped (0)
                    // it requests a start (1), from any other state a stop (3). After a press,
                    // another is taken only once RunBtnSeal is back at 0.
                    if (Gpio.digitalRead(Hardware.RunStopButtonPinNo) == 1 && RunBtnSeal == 0)
                    {
                        RunBtnSeal = 250;//250ms sealing time
                        if (PlcEprom[1] == 0)
                        {
                            PlcEprom[1] = 1;
                            Helper.Diagnostic(7, 1, 0, 2);//run button
                        }
                        else
                        {
                            PlcEprom[1] = 3;
                            Helper.Diagnostic(7, 3, 0, 2);//stop button
                        }
                    }
                }
            }
            else if (ShutDown == 2)
            {
                // First pass after a power loss is seen: record the run state for start-up mode 0,
                // request a stop if running, and move to step 3. The stop block then runs in the
                // switch below on this same pass, and the step-3 check near the end of the pass
                // acts on the input.
                if (PlcEprom[1] != 0)
                {
                    PlcSetupEprom[3890] = 1;
                }
                else
                {
                    PlcSetupEprom[3890] = 0;
                }
                Helper.Diagnostic(7, 3, 0, 3);
                if (PlcEprom[1] > 0)
                {
                    PlcEprom[1] = 3;
                }
                ShutDown = 3;                                   //general Stop
            }
//******************************* CPU status manager  *************************************
            try                                                 //concurent exception
            {
                // ArrSize is read once, so entries added during the pass wait for the next one;
                // any exception in this stage is dropped and the pass goes on.
                int ArrSize = StatusBlockDelay.size();
                for (int ifor = 0; ifor < ArrSize; ifor++)      //replace first buffer if time ellapsed
                {
                    // A delay below 1 means the entry is due: it is appended to the active lists
                    // and marked -1000.
                    if (StatusBlockDelay.get(ifor) < 1)
                    {
                        StatusBlockTcpBuffer.add(StatusBlockTcpBufferFirst.get(ifor));
                        StatusBlockSocket.add(StatusBlockSocketFirst.get(ifor));
                        StatusBlockDelay.set(ifor, -1000);
                    }
                }
                // Walking from the last index down keeps lower indexes valid while entries are
                // removed. Every entry marked above is removed in this same pass, so the first
                // loop does not copy it again later.
                for (int ifor = 0; ifor < ArrSize; ifor++)      //remove if exist in previus loop, prevent infinite loop
                {
                    int index = ArrSize - ifor - 1;
                    if (StatusBlockDelay.get(index) <= -1000)
                    {
                        StatusBlockTcpBufferFirst.remove(index);
                        StatusBlockSocketFirst.remove(index);
                        StatusBlockDelay.remove(index);
                        StatusBlockTcpBufferFirst.trimToSize();
                        StatusBlockSocketFirst.trimToSize();
                        StatusBlockDelay.trimToSize();
                    }
                }
            }
            catch (Exception ex)
            {
            }
//******************************* Event status monitor,- must be higher prioritizet than cylic execution  ****************************
            if (RequiredStart == 1)                             //start requested
            {
                PlcEprom[1] = 1;                                //start
            }
            // State 1 runs the start block and moves to 2, state 2 runs the cyclic block each
            // pass, and state 3 runs the stop block and moves to 0. 0 and any other value do
            // nothing here, and a pending RequiredStart has already forced state 1.
            switch (PlcEprom[1])
            {
                case 1:                                         //********************  Start  ***********************
                {
//******************************* release SPI chip select *********************************   
                    if (Hardware.SpiCsOutput != null)
                    {
                        Hardware.SpiCsOutput.high();
                    }
                    RequiredStart = 0;
                    PrgErr = 0;
                    // The bit stays set through the start pass and the first cyclic pass, because
                    // case 2 clears it only after its block has run. Example: pass N sets state 2,
                    // pass N+1 runs the cyclic block with the bit set, and pass N+2 runs it with
                    // the bit clear.
                    PlcEprom[0] = 1;                            //bufer byte0, first bit
                    // StartUp re-initialises hardware, zeroes PlcIO and reloads settings from the
                    // setup image, so changed setup bytes take effect at each start.
                    StartUp();                                  //Hardware initial
                    Network.ErrorClear();
//*********************************************  Read input values  ***********************************************
                    if (Hardware.Input != null)
                    {
                        Hardware.ReadAllInput();                //read all digital input
                    }
                    if (Hardware.Output != null)
                    {
                        Hardware.SetAllOutput();                //set all output to last status
                    }
//*********************************************  slot calls -1, -2, -3, each only while the previous returned 1  ***********************************************
                    if (Hardware.ReadWriteIO(-1) == 1 && Hardware.ReadWriteIO(-2) == 1)
                    {
                        Hardware.ReadWriteIO(-3);
                    }
                    // A new run drops the longest-pass record and restarts the pass timer, so time
                    // spent stopped is not timed as one pass.
                    CycMax = 0;
                    PlcEprom[14] = 0;
                    PlcEprom[15] = 0;
                    WatchDogEnb = true;                         //start task watchdog
                    WatchDogAct = 0;
                    WatchDogCancel = false;                     //drop a cancel left by a watchdog stop
                    CycWdt = System.nanoTime();
                    LastRunMode = 0;
                    if (PlcEprom[1] != 0)
                    {
                        // The start block address is built from setup bytes 0, 1 and 2, high to
                        // low. Byte 0 equal to -1 (0xFF) means there is no start block, and
                        // Network.Network() is skipped.
                        LastEprAddress[0] = Helper.UByteToShort(PlcSetupEprom[0]) << 16 | Helper.UByteToShort(PlcSetupEprom[1]) << 8 | Helper.UByteToShort(PlcSetupEprom[2]);
                        LastEprIndex = 0;
                        if (PlcSetupEprom[0] != -1)             //exist address
                        {
                            LastBlockType = 1;
                            LastBlockNumber = 1;
                            Network.Network();
                            Network.ClearEthArray();
                        }
                        // Only a start request moves on to cyclic state 2 and updates the LEDs.
                        if (PlcEprom[1] == 1)
                        {
                            PlcEprom[1] = 2;
                            Helper.LedControl();
                        }
                        LastRunMode = -1;
                    }
                    break;
                }
                case 2:                                         //****************  Scan cylical slot  *******************
                {
// whatchdog enable
                    PrgErr = 0;
                    WatchDogEnb = true;                         //start task watchdog
                    WatchDogAct = 0;
                    // Cyclic block address from setup bytes 15..17, run as block number 2 on every
                    // pass in state 2.
                    LastEprAddress[0] = Helper.UByteToShort(PlcSetupEprom[15]) << 16 | Helper.UByteToShort(PlcSetupEprom[16]) << 8 | Helper.UByteToShort(PlcSetupEprom[17]);
                    LastEprIndex = 0;
                    if (PlcSetupEprom[15] != -1)                //exist address
                    {
                        LastBlockType = 1;
                        LastBlockNumber = 2;
                        Network.Network();
                        Network.ClearEthArray();
                    }
                    PlcEprom[0] &= ~1;                          //clear start up bufer, from byte0, first bit
                    break;
                }
                case 3:                                         //****************  Stop  *******************
                {
                    PrgErr = 0;
                    WatchDogEnb = true;                         //start task watchdog
                    WatchDogAct = 0;

                    // Stop block address from setup bytes 5..7, block number 3. The state then
                    // becomes 0, so the stopped branch below does its last I/O refresh on this
                    // same pass.
                    LastEprAddress[0] = Helper.UByteToShort(PlcSetupEprom[5]) << 16 | Helper.UByteToShort(PlcSetupEprom[6]) << 8 | Helper.UByteToShort(PlcSetupEprom[7]);
                    LastEprIndex = 0;
                    if (PlcSetupEprom[5] != -1)                 //exist address
                    {
                        LastBlockType = 1;
                        LastBlockNumber = 3;
                        Network.Network();
                        Network.ClearEthArray();
                    }
                    PlcEprom[1] = 0;
                    Helper.LedControl();
                    break;
                }
            }
//********************************** Set all logicals output to start output status  ********************************************  
            if (PlcEprom[1] == 0)
            {
                for (int ifor = 0; ifor < PlcIO.length; ifor++)
                {
                    PlcIO[ifor] = 0;
                }
                // Only on the first stopped pass, while LastRunMode is still non-zero: inputs and
                // outputs are refreshed and task 0 runs once more, then the first 1024 bytes are
                // zeroed again after that refresh.
                if (LastRunMode != PlcEprom[1])                 //exit from cylic run
                {
//*******************************************  Read input values  *********************************************
                    if (Hardware.Input != null)
                    {
                        Hardware.ReadAllInput();                //read all digital input
                    }
                    if (Hardware.Output != null)
                    {
                        Hardware.SetAllOutput();                //set all output to last status
                    }

                    Hardware.ReadWriteIO(0);                    //task 0
//*********************************************  Clearing all logicals input and output  ***********************************************
                    for (int ifor = 0; ifor < 1024; ifor++)     // clearing i/o inputs oputput
                    {
                        PlcIO[ifor] = 0;
                    }
                }
            }
            // Compared on the next pass to find the first stopped pass.
            LastRunMode = PlcEprom[1];
//********************************** Manage slot which perform real exacutions in started state  ********************************************
            if (PlcEprom[1] != 0)
            {
//*******************************************  Read input values  *********************************************
                if (Hardware.Input != null)
                {
                    // Every pass that leaves the switch in a non-zero state reads inputs, runs
                    // task 0 and writes outputs, in that order.
                    Hardware.ReadAllInput();                    //read all digital input
                }
                Hardware.ReadWriteIO(0);                        //task 0
//******************************************  Set output values  *******************************************  
                if (Hardware.Output != null)
                {
                    Hardware.SetAllOutput();                    //set all output to last status
                }
            }
//*********************************************  Peace ShutDown monitor  ***********************************************
            if (Hardware.ShutDownDetect != null)                //poise ShutDown circuit detected
            {
                // A low input starts the sequence only while ShutDown is 0, so it is ignored
                // during start-up (-1) and while a sequence is already running.
                if (Gpio.digitalRead(Hardware.ShutDownDetectPinNo) == 0 && ShutDown == 0)
                {
                    ShutDown = 2;                               //system shutDown rutine
                }
            }
            if (ShutDown == 3)
            {
                if (Hardware.ShutDownDetect != null)
                {
//****************************  Stop timers  **************************** 
                    // Init starts new timers, so the old ones stop here in both cases.
                    try     //concurent exception
                    {
                        TimerControl.EachMiliSecond.cancel();
                        TimerControl.EachSecond.cancel();
                    }
                    catch (Exception ex)
                    {
                    }
                    // Input still low after stop: treat as real power loss, save both images and
                    // re-init after 3 s. If the input has recovered, this was a glitch: re-init
                    // without saving.
                    if (Gpio.digitalRead(Hardware.ShutDownDetectPinNo) == 0)
                    {
                        // The watchdog is disabled so this long pass is not timed. Both images are
                        // saved, and after 3 s Init reloads them from the files just written;
                        // Init's own wait loop holds while the input stays low.
                        WatchDogEnb = false;                    //stop task watchdog
                        WriteEprom();
                        ShutDown = -1;
                        Thread.sleep(3000);
                        Init();
                    }
                    else
                    {
                        // ShutDown 0 re-arms detection. Nothing is saved on this path, so Init
                        // reloads the images as last written and drops any in-memory changes made
                        // since.
                        ShutDown = 0;
                        Thread.sleep(3000);
                        Init();
                    }
                }
            }
//*********************************************  Task watchdog do follow stages  ***********************************************
            if (WatchDogEnb)
            {
                // Cleared on every pass and re-armed only by the switch, so only passes in states
                // 1, 2 or 3 are timed; other passes clear bytes 12..13.
                WatchDogEnb = false;
                long CurrentTime = System.nanoTime();
                // Time since the last timed pass, cut to whole ms by integer division. Example:
                // stamps of 5,000,000 and 17,600,000 ns give 12,600,000 ns, so 12 is stored as
                // PlcEprom[12] = 0 and PlcEprom[13] = 12.
                CycWdt = CurrentTime - CycWdt;
                CycWdt /= 1000000;
                PlcEprom[12] = (byte) (CycWdt >>> 8);
                PlcEprom[13] = (byte) CycWdt;

                // A pass over WatchDogSet goes to Helper.WatchDogInterrupt() and never counts as a
                // new maximum; only passes within the limit can update bytes 14..15.
                if (CycWdt > WatchDogSet)
                {
                    Helper.WatchDogInterrupt();
                }
                else if (CycWdt > CycMax)
                {
                    CycMax = (int) CycWdt;
                    PlcEprom[14] = (byte) (CycMax >>> 8);
                    PlcEprom[15] = (byte) CycMax;
                }
                // The stamp is taken here, so the next measurement covers the whole following
                // pass, including its 1 ms sleep.
                CycWdt = CurrentTime;
            }
            else
            {
                PlcEprom[12] = 0;
                PlcEprom[13] = 0;
            }
        }
    }

    /**
     * Fills both images with -1, tries to load them from the files, then takes one of three start
     * paths: forced reset, normal start or defaults. Errors are logged, not thrown, so main enters
     * its loop either way; ShutDown becomes 0 only if Init reaches its end.
     */
    static void Init() throws InterruptedException, Exception
    {
        try
        {
            int DiagnosticStartUp = 0;
            // -1 (0xFF) acts as erased content for any byte the files do not supply; bytes 16..19
            // of the program image start at 0.
            for (int ifor = 0; ifor < PlcEprom.length; ifor++)
            {
                PlcEprom[ifor] = -1;
            }
            for (int ifor = 0; ifor < PlcSetupEprom.length; ifor++)
            {
                PlcSetupEprom[ifor] = -1;
            }
            PlcEprom[16] = 0;
            PlcEprom[17] = 0;
            PlcEprom[18] = 0;
            PlcEprom[19] = 0;

            int ReadCnt = 0;
            // Up to ten attempts. A success sets ReadCnt to 10 and the loop increment makes it 11,
            // so 11 means loaded; ten failures leave ReadCnt at 10.
            for (ReadCnt = 0; ReadCnt < 10; ReadCnt++)
            {
                if (ReadEprom())
                {
                    ReadCnt = 10;
                }
            }
            int Reset = 0;
            if (ReadCnt == 11)
            {
                // Hardware is set up here only after a successful load; the other paths get it
                // later through StartUp.
                Hardware.Init();
                if (Hardware.ShutDownDetect != null)
                {
                    // While the shutdown-detect input is low, startup waits here and blinks the
                    // stop LED every 250 ms; a shutdown hook waiting for the main loop ends it.
                    while (Gpio.digitalRead(Hardware.ShutDownDetectPinNo) == 0 && !ShutDownHook)
                    {
                        Thread.sleep(250);
                        if (Hardware.StopLed != null)
                        {
                            Hardware.StopLed.toggle();
                        }
                    }
                }

                if (Hardware.StopLed != null)
                {
                    Hardware.StopLed.high();
                }
                if (Hardware.RunLed != null)
                {
                    Hardware.RunLed.low();
                }

                // Four toggles 250 ms apart take about 1 s, and the run/stop button read right
                // after decides whether to force a reset. A reset is therefore only possible after
                // a successful load.
                for (int ifor = 0; ifor < 4; ifor++)
                {
                    if (Hardware.RunLed != null)
                    {
                        Hardware.RunLed.toggle();
                    }
                    Thread.sleep(250);
                }
                if (Hardware.RunStopButton != null)
                {
                    if (Gpio.digitalRead(Hardware.RunStopButtonPinNo) == 1)
                    {
                        Reset = 1;                              // forsed reset
                    }
                }
            }
//*********************************** Startup mode: forsed reset, normal start or first start with default Epr  *******************************
            if (Reset == 1)                                     //delete user program if exist
            {
                // Clears the program image from 1024 up to, but not including, length - 1024
                // (1024..130047), then loads defaults; the first and last 1024 bytes keep their
                // loaded values. Unlike the other paths this one does not call WriteEprom, so the
                // files change only at the next save.
                for (int ifor = 1024; ifor < PlcEprom.length - 1024; ifor++)
                {
                    PlcEprom[ifor] = -1;
                }
                DefaultEprom();
            }
            else if (ReadCnt == 11)
            {
                // Normal start: the format marker and firmware version are stamped, and both
                // images are saved at once, which also raises WriteCount.
                PlcSetupEprom[3855] = 1;
                PlcSetupEprom[3856] = PLCFRMVER;
                WriteEprom();
                // Start-up mode from setup byte 3889: 0 resumes the state saved in byte 3890, 1
                // stays stopped, 2 requests a start, and any other value stays stopped.
                switch (PlcSetupEprom[3889])
                {
                    case 0:
                    {
                        PlcEprom[1] = PlcSetupEprom[3890];
                        break;
                    }
                    case 1:
                    {
                        PlcEprom[1] = 0;
                        break;
                    }
                    case 2:
                    {
                        PlcEprom[1] = 1;
                        break;
                    }
                    default:
                    {
                        PlcEprom[1] = 0;
                        break;
                    }
                }
                if (PlcEprom[1] != 0)
                {
                    DiagnosticStartUp = 1;
                }
            }
            else
            {
                // Both files failed ten times: defaults in stop mode, diagnostic code 4, and the
                // defaults are saved.
                PlcEprom[1] = 0;                                //stop mode
                DefaultEprom();
                DiagnosticStartUp = 4;
                WriteEprom();
            }

            if (Hardware.RunLed != null)
            {
                Hardware.RunLed.high();
            }
            // StartUp loads settings and sets up the I/O slots, TimerControl.main() follows, and
            // ShutDown = 0 then arms power-loss detection in the main loop.
            StartUp();
            TimerControl.main();
            ShutDown = 0;
            Helper.Diagnostic(7, DiagnosticStartUp, 0, 1);//program start
        }
        catch (IOException ex)
        {
            try
            {
                AddLog("AlbeVik.Init 1 "+ex.toString());
            }
            catch (IOException ex1)
            {
            }
        }
        catch (Exception ex)
        {
            try
            {
                AddLog("AlbeVik.Init 2 "+ex.toString());
            }
            catch (IOException ex1)
            {
            }
        }
    }

    /**
     * Re-initialises hardware and reloads settings from the setup image; Init and every start pass
     * call it. 16-bit settings are read high byte first, so watchdog bytes 0 and 100 give 100.
     */
    static void StartUp() throws Exception
    {
        Hardware.Init();
//*********************************************  Clearing all logicals input and output  ***********************************************
        for (int ifor = 0; ifor < PlcIO.length; ifor++)         // clearing all i/o logicals
        {
            PlcIO[ifor] = 0;
        }
        ModbusAddress = PlcSetupEprom[3868];
        WatchDogSet = Helper.UByteToShort(PlcSetupEprom[3866]) << 8 | Helper.UByteToShort(PlcSetupEprom[3867]);
        InterruptSet = Helper.UByteToShort(PlcSetupEprom[3887]) << 8 | Helper.UByteToShort(PlcSetupEprom[3888]);
        InterruptActual = InterruptSet;
        InterruptActive = false;
        DIStrAdr = Helper.UByteToShort(PlcSetupEprom[3891]) << 8 | Helper.UByteToShort(PlcSetupEprom[3892]);
        DQStrAdr = Helper.UByteToShort(PlcSetupEprom[3893]) << 8 | Helper.UByteToShort(PlcSetupEprom[3894]);
        IntStrAdr = Helper.UByteToShort(PlcSetupEprom[3885]) << 8 | Helper.UByteToShort(PlcSetupEprom[3886]);
        // With byte 3874 non-zero, TCPServer.main() is called once per port for the five ports in
        // bytes 3875..3884; the defaults 0x01F6..0x01FA give 502..506.
        if (PlcSetupEprom[3874] != 0)
        {
            TCPServer.main(Helper.UByteToShort(PlcSetupEprom[3875]) << 8 | Helper.UByteToShort(PlcSetupEprom[3876]));
            TCPServer.main(Helper.UByteToShort(PlcSetupEprom[3877]) << 8 | Helper.UByteToShort(PlcSetupEprom[3878]));
            TCPServer.main(Helper.UByteToShort(PlcSetupEprom[3879]) << 8 | Helper.UByteToShort(PlcSetupEprom[3880]));
            TCPServer.main(Helper.UByteToShort(PlcSetupEprom[3881]) << 8 | Helper.UByteToShort(PlcSetupEprom[3882]));
            TCPServer.main(Helper.UByteToShort(PlcSetupEprom[3883]) << 8 | Helper.UByteToShort(PlcSetupEprom[3884]));
        }
        // Slots 0 to 25 are set up in order through Hardware.PlcIOSetup().
        for (int ifor = 0; ifor < 26; ifor++)                   //start program slot
        {
            Hardware.PlcIOSetup((byte) ifor);
        }
        SerialRcvActPlcCode = false;
    }

    /**
     * Writes factory settings into both images in memory only; it does not save them.
     */
    static void DefaultEprom()
    {
        PlcEprom[1] = 0;                                        //stop
        PlcEprom[10] = 0;
        PlcEprom[11] = 0;
        PlcEprom[14] = 0;
        PlcEprom[15] = 0;

        // 771 five-byte records cover bytes 0..3854, each starting with -1 and four zeros, so the
        // block addresses at 0, 5 and 15 read as absent. Record 516, at byte 2580, is then given
        // 0, 0, 0, 4, 0.
        for (int ifor = 0; ifor < 3855; ifor += 5)
        {
            PlcSetupEprom[ifor] = -1;
            PlcSetupEprom[ifor + 1] = 0;
            PlcSetupEprom[ifor + 2] = 0;
            PlcSetupEprom[ifor + 3] = 0;
            PlcSetupEprom[ifor + 4] = 0;
        }
        PlcSetupEprom[2580] = 0;
        PlcSetupEprom[2581] = 0;
        PlcSetupEprom[2582] = 0;
        PlcSetupEprom[2583] = 4;
        PlcSetupEprom[2584] = 0;

        // Marker 1 and the firmware version, the same pair a normal Init stamps.
        PlcSetupEprom[3855] = 1;
        PlcSetupEprom[3856] = PLCFRMVER;
        PlcSetupEprom[3857] = 0x00;
        PlcSetupEprom[3858] = 0x00;
        PlcSetupEprom[3859] = 0x00;
        PlcSetupEprom[3860] = 0x00;
        PlcSetupEprom[3861] = 0x00;
        PlcSetupEprom[3862] = 0x00;
        PlcSetupEprom[3863] = 0x00;
        PlcSetupEprom[3864] = 0x00;
        PlcSetupEprom[3865] = 0x00;

        PlcSetupEprom[3866] = 0;                                //watch dog MSb
        PlcSetupEprom[3867] = 100;                              //watch dog LSb
        PlcSetupEprom[3868] = 0;                                //modbus address
        ModbusAddress = 0;
        PlcSetupEprom[3869] = 0;                                //1 = Modbus RTU on serial data
        PlcSetupEprom[3870] = 0;
        PlcSetupEprom[3871] = 7;
        PlcSetupEprom[3872] = 0;
        PlcSetupEprom[3873] = 0;
        PlcSetupEprom[3874] = 1;                                //TCP server enabled
        PlcSetupEprom[3875] = 0x01;                             //PortAddress[0]
        PlcSetupEprom[3876] = (byte) (246);
        PlcSetupEprom[3877] = 0x01;                             //PortAddress[1]
        PlcSetupEprom[3878] = (byte) (247);
        PlcSetupEprom[3879] = 0x01;                             //PortAddress[2]
        PlcSetupEprom[3880] = (byte) (248);
        PlcSetupEprom[3881] = 0x01;                             //PortAddress[3]
        PlcSetupEprom[3882] = (byte) (249);
        PlcSetupEprom[3883] = 0x01;                             //PortAddress[4]
        PlcSetupEprom[3884] = (byte) (250);
        PlcSetupEprom[3885] = 0x08;                             //IntStrAdr MSb
        PlcSetupEprom[3886] = 0x00;                             //IntStrAdr LSb

        PlcSetupEprom[3887] = 0;                                //interrupt set value MSb
        PlcSetupEprom[3888] = 0;                                //interrupt set value LSb
        PlcSetupEprom[3889] = 0;                                //reset mode: 0=start up start from last state, 1=start up always in stop, 2=start up always in start
        PlcSetupEprom[3890] = 0;                                //start state
        PlcSetupEprom[3891] = 0x00;                             //DI start[1]
        PlcSetupEprom[3892] = 0x00;                             //DI start[0]
        PlcSetupEprom[3893] = 0x04;                             //DQ start[1]
        PlcSetupEprom[3894] = 0x00;                             //DQ start[0]

        PlcSetupEprom[3895] = 0;
        PlcSetupEprom[3896] = 0;
        PlcSetupEprom[3897] = 0;
        PlcSetupEprom[3898] = 0;
        PlcSetupEprom[3899] = 0;
        PlcSetupEprom[3900] = 0;
        PlcSetupEprom[3901] = 0;
        PlcSetupEprom[3902] = 0;
        PlcSetupEprom[3903] = 0;
        PlcSetupEprom[3904] = 0;
        PlcSetupEprom[3905] = 0;
        PlcSetupEprom[3906] = 0;
        PlcSetupEprom[3907] = 0;
        PlcSetupEprom[3908] = 0;
        PlcSetupEprom[3909] = 0;
        PlcSetupEprom[3910] = 0;
        PlcSetupEprom[3911] = 0;
        PlcSetupEprom[3912] = 0;
        PlcSetupEprom[3913] = 0;
        PlcSetupEprom[3914] = 0;
        PlcSetupEprom[3915] = 0;
        PlcSetupEprom[3916] = 0;
        PlcSetupEprom[3917] = 0;
        PlcSetupEprom[3918] = 0;
        PlcSetupEprom[3919] = 0;
        PlcSetupEprom[3920] = 0;
        PlcSetupEprom[3921] = 0;
        PlcSetupEprom[3922] = 0;
        PlcSetupEprom[3923] = 0;
        PlcSetupEprom[3924] = 0;
        PlcSetupEprom[3925] = 0;
        PlcSetupEprom[3926] = 0;
        PlcSetupEprom[3927] = 0;

        // Bytes 4094..4095 are zeroed and everything from 4096 to the end is set to -1; bytes
        // 3928..4093 are not written here.
        PlcSetupEprom[4094] = 0x00;
        PlcSetupEprom[4095] = 0x00;
        for (int ifor = 4096; ifor < PlcSetupEprom.length; ifor++)
        {
            PlcSetupEprom[ifor] = -1;
        }
    }

//********************************************  Read eprom files  ********************************************  
    static boolean ReadEprom() throws FileNotFoundException, IOException //returns false if a file is missing, has a wrong size or a bad checksum
    {
        // The .plc file must hold the image, a CRC32 of its bytes 16 onward, then a four-byte save
        // counter, high byte first: PlcEprom.length + 8 = 131080 bytes in all.
        File file = new File("/home/pi/AlbeVik/AlbeVik.plc");
        if (!file.exists())
        {
            return false;
        }
        //Read Plc file
        FileInputStream stream = new FileInputStream("/home/pi/AlbeVik/AlbeVik.plc");
        byte[] Data = new byte[(int) file.length()];
        try
        {
            stream.read(Data);
        }
        catch (Exception ex)
        {
            try
            {
                AddLog("AlbeVik.ReadEprom 1 "+ex.toString());
            }
            catch (IOException ex1)
            {
            }
        }
        finally
        {
            stream.close();
        }
        // (Data.length - 4) == length + 4 holds only for a file of exactly length + 8 bytes.
        if ((Data.length - 4) == PlcEprom.length + 4)
        {
            byte[] CheckSumArr = GetCheckSum(Data, 16, Data.length - 24);// checksum of PlcEprom
            // Each comparison gives 1 or 0 and & combines them, so CheckSum is non-zero only if
            // all four CRC bytes match.
            int CheckSum = (CheckSumArr[0] == Data[Data.length - 8] ? 1 : 0) & (CheckSumArr[1] == Data[Data.length - 7] ? 1 : 0) & (CheckSumArr[2] == Data[Data.length - 6] ? 1 : 0) & (CheckSumArr[3] == Data[Data.length - 5] ? 1 : 0);
            if (CheckSum != 0)
            {
                for (int ifor = 0; ifor < Data.length - 8; ifor++)
                {
                    // Data.length - 8 equals PlcEprom.length, so the whole image is copied,
                    // including bytes 0..15 that the CRC does not cover.
                    PlcEprom[ifor] = Data[ifor];
                }
                // The save counter is taken from the last four bytes, high byte first, before the
                // .hrd file is checked.
                WriteCount = Helper.UByteToShort(Data[Data.length - 4]) << 24 | Helper.UByteToShort(Data[Data.length - 3]) << 16 | Helper.UByteToShort(Data[Data.length - 2]) << 8 | Helper.UByteToShort(Data[Data.length - 1]);
            }
            else
            {
                return false;
            }
        }
        else
        {
            return false;
        }

        //Read Hrd file
        file = new File("/home/pi/AlbeVik/AlbeVik.hrd");
        if (!file.exists())
        {
            return false;
        }
        stream = new FileInputStream("/home/pi/AlbeVik/AlbeVik.hrd");
        byte[] DataHrd = new byte[(int) file.length()];
        try
        {
            stream.read(DataHrd);
        }
        catch (Exception ex)
        {
            try
            {
                AddLog("AlbeVik.ReadEprom 2 "+ex.toString());
            }
            catch (IOException ex1)
            {
            }
        }
        finally
        {
            stream.close();
        }
        // The .hrd file must be PlcSetupEprom.length + 4 = 8980 bytes, ending in a CRC32 over the
        // whole image.
        if ((DataHrd.length - 4) == PlcSetupEprom.length)
        {
            byte[] CheckSumArr1 = GetCheckSum(DataHrd, 0, DataHrd.length - 4);// checksum of PlcSetupEprom
            int CheckSum1 = (CheckSumArr1[0] == DataHrd[DataHrd.length - 4] ? 1 : 0) & (CheckSumArr1[1] == DataHrd[DataHrd.length - 3] ? 1 : 0) & (CheckSumArr1[2] == DataHrd[DataHrd.length - 2] ? 1 : 0) & (CheckSumArr1[3] == DataHrd[DataHrd.length - 1] ? 1 : 0);
            if (CheckSum1 != 0)
            {
                for (int ifor = 0; ifor < DataHrd.length - 4; ifor++)
                {
                    PlcSetupEprom[ifor] = DataHrd[ifor];
                }
                // After more than 1000 saves, each file is copied to a name ending in 1, the
                // original is deleted and the copy is renamed back, so the data sits in a newly
                // written file. WriteCount restarts at 0 in memory and reaches the file at the
                // next save.
                if (WriteCount > 1000)
                {
                    File source = new File("/home/pi/AlbeVik/AlbeVik.plc");
                    File dest = new File("/home/pi/AlbeVik/AlbeVik1.plc");
                    Files.copy(source.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    Files.delete(source.toPath());
                    dest.renameTo(source);
                    source = new File("/home/pi/AlbeVik/AlbeVik.hrd");
                    dest = new File("/home/pi/AlbeVik/AlbeVik1.hrd");
                    Files.copy(source.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    Files.delete(source.toPath());
                    dest.renameTo(source);
                    WriteCount = 0;
                }
            }
            else
            {
                return false;
            }
        }
        else
        {
            return false;
        }
        return true;
    }

    /**
     * Writes an image file only when it is missing or its length differs from 131080 or 8980
     * bytes, so a valid pair is left as it is. A new .plc file starts with save counter 0, and a
     * missing log is created with a first-run time line.
     */
    static void CreatEprom() throws IOException
    {
        File file;
        FileOutputStream stream;
        boolean MakeFile = false;
        file = new File("/home/pi/AlbeVik/AlbeVik.plc");
        if (file.exists())
        {
            if ((file.length()) != PlcEprom.length + 8)
            {
                MakeFile = true;
            }
        }
        else
        {
            MakeFile = true;
        }
        if (MakeFile)
        {
            stream = new FileOutputStream("/home/pi/AlbeVik/AlbeVik.plc");

            // The CRC starts at byte 16, the same range ReadEprom checks.
            byte[] CheckSumArr = GetCheckSum(PlcEprom, 16, PlcEprom.length - 16);// checksum of PlcEprom
            try
            {
                stream.write(PlcEprom);
                stream.write(CheckSumArr);
                WriteCount = 0;// init count of save counter
                stream.write(Helper.intToByteArray(WriteCount));
                // sync() pushes the bytes to the device before the stream is closed.
                stream.getFD().sync();
            }
            catch (Exception ex)
            {
                try
                {
                    AddLog("AlbeVik.CreatEprom 1 "+ex.toString());
                }
                catch (IOException ex1)
                {
                }
            }
            finally
            {
                stream.close();
            }
        }
        file = new File("/home/pi/AlbeVik/AlbeVik.hrd");
        MakeFile = false;
        if (file.exists())
        {
            if ((file.length()) != PlcSetupEprom.length + 4)
            {
                MakeFile = true;
            }
        }
        else
        {
            MakeFile = true;
        }
        if (MakeFile)
        {
            stream = new FileOutputStream("/home/pi/AlbeVik/AlbeVik.hrd");
            byte[] CheckSumArr = GetCheckSum(PlcSetupEprom, 0, PlcSetupEprom.length);// checksum of PlcSetupEprom
            try
            {
                stream.write(PlcSetupEprom);
                stream.write(CheckSumArr);
                stream.getFD().sync();
            }
            catch (Exception ex)
            {
                try
                {
                    AddLog("AlbeVik.CreatEprom 2 "+ex.toString());
                }
                catch (IOException ex1)
                {
                }
            }
            finally
            {
                stream.close();
            }
        }
        file = new File("/home/pi/AlbeVik/AlbeVik.log");
        if (!file.exists())
        {
            stream = new FileOutputStream("/home/pi/AlbeVik/AlbeVik.log");
            DateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
            Date today = Calendar.getInstance().getTime();
            String reportDate = "First Run Time (MM/dd/yyyy): " + df.format(today) + "\r\n";
            try
            {
                stream.write(reportDate.getBytes());
                stream.getFD().sync();
            }
            catch (Exception ex)
            {
                try
                {
                    AddLog("AlbeVik.CreatEprom 3 "+ex.toString());
                }
                catch (IOException ex1)
                {
                }
            }
            finally
            {
                stream.close();
            }
        }
    }

    /**
     * Overwrites both files from offset 0 in "rwd" mode: the setup file first, then the program
     * file with its CRC and the raised save counter. Each file has its own try, so if one fails
     * the error is logged and the other is still written.
     */
    static void WriteEprom() throws IOException
    {
        try
        {
            try (RandomAccessFile file = new RandomAccessFile("/home/pi/AlbeVik/AlbeVik.hrd", "rwd"))
            {
                // The CRC is taken from this copy, so the written bytes and their checksum match
                // even if the live array changes during the save.
                byte b[] = new byte[PlcSetupEprom.length];
                for (int ifor = 0; ifor < b.length; ifor++)
                {
                    b[ifor] = PlcSetupEprom[ifor];
                }
                byte[] CheckSumArr = GetCheckSum(b, 0, b.length);
                file.write(b, 0, b.length);
                file.write(CheckSumArr, 0, CheckSumArr.length);
            }
        }
        catch (IOException ex)
        {
            try
            {
                AddLog("AlbeVik.WriteEprom 1 "+ex.toString());
            }
            catch (IOException ex1)
            {
            }
        }
        try
        {
            try (RandomAccessFile file = new RandomAccessFile("/home/pi/AlbeVik/AlbeVik.plc", "rwd"))
            {
                byte b[] = new byte[PlcEprom.length];
                for (int ifor = 0; ifor < b.length; ifor++)
                {
                    b[ifor] = PlcEprom[ifor];
                }
                byte[] CheckSumArr = GetCheckSum(b, 16, b.length - 16);
                file.write(b, 0, b.length);
                file.write(CheckSumArr, 0, CheckSumArr.length);
                // Raised on every program-file save; ReadEprom rotates the files once it passes
                // 1000.
                WriteCount++;
                file.write(Helper.intToByteArray(WriteCount), 0, 4);
            }
        }
        catch (IOException ex)
        {
            try
            {
                AddLog("AlbeVik.WriteEprom 1 "+ex.toString());
            }
            catch (IOException ex1)
            {
            }
        }
    }

    /**
     * CRC32 over Len bytes from ofset, returned as four bytes from high to low, the order in which
     * ReadEprom compares the stored bytes.
     */
    static byte[] GetCheckSum(byte[] Buffer, int ofset, int Len)
    {
        Checksum checksum = new CRC32();
        checksum.update(Buffer, ofset, Len);
        long CheckSumValue = checksum.getValue();
        return new byte[]
        {
            (byte) (CheckSumValue >>> 24),
            (byte) (CheckSumValue >>> 16),
            (byte) (CheckSumValue >>> 8),
            (byte) CheckSumValue
        };
    }

    /**
     * Appends a timestamped line while the log is under 10,000,000 bytes. At or above that size
     * the log is deleted and CreatEprom writes a new one with a first-run line, and the message
     * that triggered this is not written. IOExceptions are caught here, so callers never receive
     * one from this method.
     */
    static void AddLog(String err) throws IOException
    {
        try
        {
            File f = new File("/home/pi/AlbeVik/AlbeVik.log");
            if (f.length() < 10000000)
            {
                DateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                Date today = Calendar.getInstance().getTime();
                err = df.format(today) + ": " + err + "\r\n";
                Files.write(Paths.get("/home/pi/AlbeVik/AlbeVik.log"), err.getBytes(), StandardOpenOption.APPEND);
            }
            else
            {
                f.delete();
                CreatEprom();
            }
        }
        catch (IOException e)
        {
        }
    }
}
