package AlbeVik;

import static AlbeVik.AlbeVik_2.*;

public class Network {
    static int RunEpromAdr;
    static int RegStartByteAdr;
    static short DataBlockNo;

    static byte RegByteLength;

    static byte TempConstant;
    static long UnSigVariable1;

    /**
     * Receive stores a serial frame into a data block or the flag area. It runs once per scan as a
     * state machine driven by the bits at +13 (done), +17 (busy) and +21 (error); once done or
     * error is set, nothing happens until the user program clears those bits.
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

        // Only with all three bits clear does a new receive get armed; in any other state the call
        // handles arrived data or does nothing.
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
                if (DataBlockNo != 0) {
                    // Data block descriptors are 5 bytes from setup address 2575 on, so block 1
                    // starts at 2580. A first byte of -1 (0xFF) marks an absent block; bytes 3..4
                    // hold the block length big-endian.
                    Start = DataBlockNo * 5 + 2575;
                    if (PlcSetupEprom[Start] == -1) {
                        Helper.Diagnostic(LastBlockType, LastBlockNumber, 4, (DataBlockNo - 1));
                        NoError = false;
                    } else {
                        // Start vom Datenbereich +Max.-Pos > Length
                        int Len = ((Helper.UByteToShort(PlcSetupEprom[Start + 3])) << 8) | Helper.UByteToShort(PlcSetupEprom[Start + 4]);
                        // The whole frame must fit: start byte plus length may equal the block
                        // length but not exceed it.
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
                    Network.RegAdrMake(RunEpromAdr + 21);
                    Network.SetBitValue(1);
                } else {
                    // All serial state flags are reset before the busy bit is set, so old data or
                    // a pending send complete left over from an earlier instruction is not taken
                    // as this frame.
                    SerDataStart = false;
                    SerialBusy = false;
                    SerDataAvailable = false;
                    SerialRcvActPlcCode = true;
                    SerialSendOk = false;
                    RcvBufferCnt = 0;
                    // The received-byte counter at +10 is cleared to 0 when arming and holds the
                    // frame length after arrival.
                    AddressLengthAnalysis(RunEpromAdr + 10);
                    SetUnSigTarget(0);
                    Network.RegAdrMake(RunEpromAdr + 17);
                    Network.SetBitValue(1);
                }
            }
        } else if ((bRcv != 0) & (RcvDone == 0) & (RcvError == 0) & (SerDataAvailable)) {

            // Clearing the flag first makes sure the same frame is handled only once even if a
            // later step returns early.
            SerDataAvailable = false;
            AddressLengthAnalysis(RunEpromAdr + 10);
            SetUnSigTarget(RcvBufferCnt);

            // Ist CRC16 angeschalten?
            if ((PlcEprom[RunEpromAdr + 1] & 4) != 0) {

                // CRC beim empfangene Wort machen und mit letzte 2 Bytes vergleichen?
                if (!CRC.Test(RcvBuffer, RcvBufferCnt)) {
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
            // A frame longer than the configured maximum is not copied; RcvNotStart stays true and
            // raises the error below.
            if (RcvBufferCnt <= DataLength) {
                RcvNotFree = true;
                RcvNotStart = false;
                AddressLengthAnalysis(RunEpromAdr + 2);
                RegByteLength = 1;
                // TempConstant other than -1 means the address analysis found a constant rather
                // than a writable register, so nothing is copied and the error bit is set.
                if (TempConstant != -1) {
                    RcvNotFree = false;
                }
                if (RcvNotFree) {
                    // in Merker Bereich
                    for (int ifor = 0; ifor < RcvBufferCnt; ifor++) {
                        SetSigTarget(RcvBuffer[ifor]);
                        // A runtime fault from the store stops the copy at once and leaves
                        // RunEpromAdr unchanged, with busy still set.
                        if (PrgErr != 0) return;
                        RegStartByteAdr++;
                    }
                    SerDataStart = false;
                    // Busy is cleared before done is set, so the state is never seen as both.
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
                Network.RegAdrMake(RunEpromAdr + 21);
                Network.SetBitValue(1);
            }
        }
        RunEpromAdr = GetEpromAddress(RunEpromAdr + 25);
    }

    /**
     * Send writes a 1..255 byte frame from a register area to the serial port; bits at +10 (done),
     * +14 (busy) and +18 (error) drive it the same way as Receive.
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
                        SendBuffer[ifor] = (byte) GetUnSigValueFromVar();
                        if (PrgErr != 0) return;
                        RegStartByteAdr++;
                    }
                    if (CrcEnable == 1) {
                        CRC.Make(SendBuffer);
                    }

                    // Starten
                    SerialBusy = true;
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
            // Completion is signalled by SerialSendOk; done is only set while busy is set and no
            // error is pending.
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
        long CalcTO;
        // Must use the same formula as the start time stored in Master, otherwise the difference
        // taken here has no meaning.
        UnSigVariable1 = ((PlcEprom[8]) * 1000) + MilliSecond;
        if (UnSigVariable1 >= LastTime) {
            CalcTO = UnSigVariable1 - LastTime;
        } else {
            // The clock counts seconds times 1000 plus milliseconds and wraps at 60000, so a
            // reading lower than LastTime is treated as one wrap: LastTime 59500 and now 300 give
            // 300 + 60000 - 59500 = 800 ms. More than one wrap between calls cannot be told apart.
            CalcTO = UnSigVariable1 + 60000 - LastTime;
        }
        return CalcTO;
    }


    /**
     * Master sends a request and waits for the reply. The frame is 45 bytes long; the start time
     * in ms is kept at +42 so the timeout can be taken over many scans.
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
                    AddressLengthAnalysis(RunEpromAdr + 18);
                    SetUnSigTarget(0);
                    // The sent bit at +33 is cleared here and set once the transmitter reports the
                    // frame is out.
                    Network.RegAdrMake(RunEpromAdr + 33);
                    Network.SetBitValue(0);
                    AddressLengthAnalysis(RunEpromAdr + 42);
                    // Start time uses the same seconds*1000+ms clock as CalcTimeOut.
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
                    SerialSendOk = false;
                    SerialBusy = false;
                    Network.RegAdrMake(RunEpromAdr + 33);
                    Network.SetBitValue(1);
                }
                // Antwort Empfangen ?
                if (SerDataAvailable) {
                    // A reply ends the busy state before checking it, so a CRC or length failure
                    // still leaves busy clear and only the error bit set.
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

                    // The reply limit comes from +13, not the send length at +5.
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
                    // The buffer count is cleared after copying, since +18 already holds the
                    // received length.
                    RcvBufferCnt = 0;
                    SerialRcvActPlcCode = false;
                } else            // Noch am Warten auf Antwort
                {
                    AddressLengthAnalysis(RunEpromAdr + 42);
                    LastTime = GetUnSigValueFromVar();
                    // On timeout only busy is cleared; neither done nor error is set, so all three
                    // bits end up clear and the next scan starts a new send.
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
     * Slave waits for a request, stores it, and sends the answer once the user program sets the
     * start bit at +37 after the receive done bit at +33. The frame is 41 bytes long.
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
            // On start the receive length at +13 is checked, since receiving comes first for a
            // slave.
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
                    SerDataStart = false;
                    SerialBusy = false;
                    SerDataAvailable = false;
                    SerialRcvActPlcCode = true;
                    SerialSendOk = false;
                    RcvBufferCnt = 0;
                    AddressLengthAnalysis(RunEpromAdr + 18);
                    SetUnSigTarget(0);
                    // Receive done and start are cleared so an answer is not sent for an old
                    // request.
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

                        // Here NoError works the other way round: it stays true when the frame was
                        // too long or the target is a constant, and that raises the error bit
                        // below.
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
                                Hardware.SerialWrite(SendBuffer);
                                // The early return steps to the next instruction itself, because
                                // the common step at the end is skipped.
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
                    // When the answer is sent, every bit but done is cleared; done then blocks a
                    // restart until the user program clears it.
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
     * These instructions only step over their data: each adds its fixed data length and loads the
     * next address from there.
     */
    static void TServer(){ RunEpromAdr = GetEpromAddress(RunEpromAdr+55);}
    static void TClient(){RunEpromAdr = GetEpromAddress(RunEpromAdr+61);    }
    static void TSEND(){ RunEpromAdr = GetEpromAddress(RunEpromAdr+42);}
    static void TRCV() {RunEpromAdr = GetEpromAddress(RunEpromAdr+35);    }


    static void UServer(){ RunEpromAdr = GetEpromAddress(RunEpromAdr+51);}
    static void UClient(){ RunEpromAdr = GetEpromAddress(RunEpromAdr+53);    }


    static void USend() {
        RunEpromAdr = GetEpromAddress(RunEpromAdr+27);
    }


    static void URcv() {RunEpromAdr = GetEpromAddress(RunEpromAdr+35);}



    static void McInit(){RunEpromAdr=GetEpromAddress(RunEpromAdr+76);}
    static void McHome(){RunEpromAdr=GetEpromAddress(RunEpromAdr+38);}
    static void McHalt(){RunEpromAdr=GetEpromAddress(RunEpromAdr+14);}
    static void McMove(){RunEpromAdr=GetEpromAddress(RunEpromAdr+24);}
    static void McMoveVelocity(){RunEpromAdr=GetEpromAddress(RunEpromAdr+24);}
    static void McMoveJog(){RunEpromAdr=GetEpromAddress(RunEpromAdr+27);}
    static void McWriteParam(){RunEpromAdr=GetEpromAddress(RunEpromAdr+20);}
    static void McReadParam(){RunEpromAdr=GetEpromAddress(RunEpromAdr+18);}

    static void CreateF() {RunEpromAdr = GetEpromAddress(RunEpromAdr+24);}
    static void DeleteF() {RunEpromAdr = GetEpromAddress(RunEpromAdr+14);}
    static void OpenF(){RunEpromAdr = GetEpromAddress(RunEpromAdr+19);}
    static void CloseF(){RunEpromAdr = GetEpromAddress(RunEpromAdr+10);}
    static void AppendF(){RunEpromAdr = GetEpromAddress(RunEpromAdr+18);}
    static void ReadF(){RunEpromAdr = GetEpromAddress(RunEpromAdr+28);}
    static void ReplaceF(){RunEpromAdr = GetEpromAddress(RunEpromAdr+28);}
    static void  NumOfLine(){RunEpromAdr = GetEpromAddress(RunEpromAdr+13);}
    static void FileSize(){RunEpromAdr = GetEpromAddress(RunEpromAdr+13);}


    static int GetEpromAddress(int StartAdr) {
        int Temp = (Helper.UByteToShort(PlcEprom[StartAdr])<<16) |( (Helper.UByteToShort(PlcEprom[StartAdr + 1])<<8) | (Helper.UByteToShort(PlcEprom[StartAdr + 2])));
        return(Temp);
    }

}
