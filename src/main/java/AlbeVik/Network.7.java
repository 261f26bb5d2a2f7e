package AlbeVik;

/*
 * PLC instruction handlers: trigonometric and logarithmic math, modulo,
 * scaling, PID control with step output, and SPI master transfers.
 */
public class Network
  {
  static int RunEpromAdr;
  static int RegStartByteAdr;
  static short DataBlockNo;
  static byte RegByteLength;
  static byte TempConstant;
  static long UnSigVariable1, UnSigVariable2;
  static int SigVariable1;
  
  static void TAN(){
  	float ReadValue;
  	AddressLengthAnalysis(RunEpromAdr+1);
  	ReadValue = GetFloat();
  	ReadValue = (float) Math.tan(ReadValue);
  	AddressLengthAnalysis(RunEpromAdr+4);
  	SetFloat(ReadValue);
  	RunEpromAdr = GetEpromAddress(RunEpromAdr+7);
  	}
  				
  static void ATAN(){
  	float ReadValue;
  	AddressLengthAnalysis(RunEpromAdr+1);
  	ReadValue = GetFloat();
  	ReadValue = (float) Math.atan(ReadValue);
  	AddressLengthAnalysis(RunEpromAdr+4);
  	SetFloat(ReadValue);
  	RunEpromAdr = GetEpromAddress(RunEpromAdr+7);
  	}
  
  static void COS(){
  	float ReadValue;
  	AddressLengthAnalysis(RunEpromAdr+1);
  	ReadValue = GetFloat();
  	ReadValue = (float) Math.cos(ReadValue);
  	AddressLengthAnalysis(RunEpromAdr+4);
  	SetFloat(ReadValue);
  	RunEpromAdr = GetEpromAddress(RunEpromAdr+7);
  	}
  
  static void ACOS(){
  	float ReadValue;
  	AddressLengthAnalysis(RunEpromAdr+1);
  	ReadValue = GetFloat();
  	ReadValue = (float) Math.acos(ReadValue);
  	AddressLengthAnalysis(RunEpromAdr+4);
  	SetFloat(ReadValue);
  	RunEpromAdr = GetEpromAddress(RunEpromAdr+7);
  	}
    
  
  static void LOGe(){
  	float ReadValue;
  	AddressLengthAnalysis(RunEpromAdr+1);
  	ReadValue = GetFloat();
  	ReadValue = (float) Math.log(ReadValue);
  	AddressLengthAnalysis(RunEpromAdr+4);
  	SetFloat(ReadValue);
  	RunEpromAdr = GetEpromAddress(RunEpromAdr+7);
  	}
  
  static void EXP(){
  	float ReadValue;
  	AddressLengthAnalysis(RunEpromAdr+1);
  	ReadValue = GetFloat();
  	ReadValue = (float) Math.exp(ReadValue);
  	AddressLengthAnalysis(RunEpromAdr+4);
  	SetFloat(ReadValue);
  	RunEpromAdr = GetEpromAddress(RunEpromAdr+7);
  	}
  
  static void LOG10(){
  	float ReadValue;
  	AddressLengthAnalysis(RunEpromAdr+1);
  	ReadValue = GetFloat();
  	ReadValue = (float) Math.log10(ReadValue);
  	AddressLengthAnalysis(RunEpromAdr+4);
  	SetFloat(ReadValue);
  	RunEpromAdr = GetEpromAddress(RunEpromAdr+7);
  	}
    
  static void EXPT(){
  	float ReadValue1,ReadValue2;
  	AddressLengthAnalysis(RunEpromAdr+1);
  	ReadValue1 = GetFloat();
  	AddressLengthAnalysis(RunEpromAdr+6);
  	ReadValue2 = GetFloat();
  	ReadValue1 = (float) Math.pow(ReadValue1,ReadValue2);
  	AddressLengthAnalysis(RunEpromAdr+11);
  	SetFloat(ReadValue1);
  	RunEpromAdr = GetEpromAddress(RunEpromAdr+14);
  	}
  		  
  static void ModUInt()
  	{
    long Divided,Dividing,Remaining;
    Divided = GetUnSigValue(RunEpromAdr+1);
  	Dividing = GetUnSigValue(RunEpromAdr+6);
  	// A divisor of 0 throws ArithmeticException for both long and int remainder.
  	Remaining = Divided % Dividing;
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
  
  static void ModSInt()
  	{
  	int Divided,Dividing,Remaining;
  	Divided = GetSigValue(RunEpromAdr+1);
  	Dividing = GetSigValue(RunEpromAdr+6);
  	// Java's remainder takes the sign of the dividend, for example -7 % 3 = -1.
  	Remaining = Divided % Dividing;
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
  
  static void Scale(){
  	int Input,InputMin,InputMax;
  	float Output,OutputMin,OutputMax;
  	AddressLengthAnalysis(RunEpromAdr+1);
  	Input = GetSigValueFromVar();
  	InputMin = GetSigValue(RunEpromAdr+4);
  	InputMax = GetSigValue(RunEpromAdr+9);
  	OutputMin = GetFloatValue(RunEpromAdr+14);
  	OutputMax = GetFloatValue(RunEpromAdr+19);
  	// Linear mapping, for example input 50 in 0..100 to 4..20 gives 12. InputMax equal to InputMin
  	// divides by zero; in int arithmetic this throws, otherwise the result is infinity or NaN.
  	Output = (Input-InputMin)*(OutputMax-OutputMin)/(InputMax-InputMin) + OutputMin;
  	AddressLengthAnalysis(RunEpromAdr+24);
  	SetFloat(Output);
  	RunEpromAdr = GetEpromAddress(RunEpromAdr+27);
  	}
 
  
  /**
   * Continuous PID with output limits from +37 (min) and +42 (max). While disabled, the integral
   * is preset to the current output for a bumpless transfer, and PidPeriod is cleared so the first
   * enabled cycle computes at once.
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
  	      Kp = GetFloatValue(RunEpromAdr+10);  // nastavenie regul√°tora
  	      Ki = GetFloatValue(RunEpromAdr+15);
  	      Kd = GetFloatValue(RunEpromAdr+20);
  		  AddressLengthAnalysis(RunEpromAdr+7);
    	  RealValue = GetFloat();
    	  RealErr = SetPoint-RealValue;
  	      SetMin = GetFloatValue(RunEpromAdr+37);  // maximalna a min. prekrocitelna odchylka
          SetMax = GetFloatValue(RunEpromAdr+42);  // regulatora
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
  	  AddressLengthAnalysis(RunEpromAdr+30);
  	  RealValue = GetFloat();
      AlbeVik.PidError[PidNo][0] = RealValue;
      AlbeVik.PidError[PidNo][1] = 1.0f;
      AlbeVik.PidPeriod[PidNo] = 0L;
  	  }
  	RunEpromAdr = GetEpromAddress(RunEpromAdr+47);
  	}
  
  /**
   * Computes elapsed milliseconds since the stored start time into UnSigVariable2 and returns the
   * possibly adjusted current time. Time counts milliseconds since midnight, so 86400000 is one
   * day. A stored start of 0 means no timing is running, and elapsed is then 0.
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
        UnSigVariable2 = 86400000 - UnSigVariable1 + CurrentTime;
        }
      else // = prechod
        {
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
   * Tracks actuator position as accumulated run time, bounded by the maximum at +42. On return,
   * SigVariable1 holds the running direction (0 none, 1 up, 2 down) and UnSigVariable2 holds the
   * limit state (1 up limit, 2 down limit, 0 neither). UnSigVariable1 holds the current time,
   * which the caller stores as the next start time.
   */
  static long ActuatorTimeMeasurment(short PidNo)
    {
    long Value;
    byte UpLimit = GetBitValue(RunEpromAdr+55);
    byte DownLimit = GetBitValue(RunEpromAdr+59);
    // Builds milliseconds since midnight from the hour, minute and second bytes at 6..8 plus the
    // millisecond counter. For example, 1:02:03 and 400 ms give 3723400.
    long CurrentTime = ((AlbeVik.PlcEprom[6]*3600+AlbeVik.PlcEprom[7]*60+AlbeVik.PlcEprom[8])*1000+AlbeVik.MilliSecond);
    SigVariable1 = 0;
    // Hitting a limit switch resets the estimated position exactly: the up limit gives the maximum
    // and the down limit gives 0. This removes drift in the timed estimate.
    if (UpLimit != 0)
      {
      Value = GetUnSigValue(RunEpromAdr+42);
      UnSigVariable2 = 1;
      }
    else if (DownLimit != 0)
      {
      Value = 0L;
      UnSigVariable2 = 2;
      }
    else
      {
      AddressLengthAnalysis(RunEpromAdr+30);
      Value = GetUnSigValueFromVar();
      CurrentTime = CalcPidTime(CurrentTime);
      if (GetBitValue(RunEpromAdr+63) != 0)
        { //aproximate up
        Value = Value + UnSigVariable2;
        SigVariable1 = 1;
        }
      else if (GetBitValue(RunEpromAdr+67) != 0) //aproximate down
        {
        // Clamped at 0 so the subtraction on an unsigned position never goes negative.
        if (Value > UnSigVariable2)
          {
          Value = Value - UnSigVariable2;
          }
        else Value = 0;
        SigVariable1 = 2;
        }
      long ValueMax = GetUnSigValue(RunEpromAdr+42);
      if (Value > ValueMax) Value = ValueMax;
      // Cleared so the caller's limit checks see "no limit" once the position was only estimated.
      UnSigVariable2 = 0;
      }
    AddressLengthAnalysis(RunEpromAdr+30);
    SetUnSigTarget(Value);
    UnSigVariable1 = CurrentTime;
    return Value;
    }
    
   
    
  /**
   * PID with a three-state output: up, down or stop. The actuator position is estimated from run
   * time, and the controller output is compared with it to decide the direction.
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
  	  // The PID output is recomputed only when PidPeriod is 0. PidError[..][2] keeps the last
  	  // output for the cycles in between. PidError[..][0] is the integral sum and [1] is the
  	  // previous error.
  	  if (0 == AlbeVik.PidPeriod[PidNo])
  	    { 
          AlbeVik.PidPeriod[PidNo] = GetUnSigValue(RunEpromAdr+25);
          SetPoint = GetFloatValue(RunEpromAdr+2);
          Kp = GetFloatValue(RunEpromAdr+10);  // nastavenie regul√°tora
  	      Ki = GetFloatValue(RunEpromAdr+15);
  	      Kd = GetFloatValue(RunEpromAdr+20);
    	  AddressLengthAnalysis(RunEpromAdr+7);
          RealValue = GetFloat();
  	      RealErr = SetPoint - RealValue;
  	      p_term = Kp * RealErr;
  	      d_term = Kd * (RealErr - AlbeVik.PidError[PidNo][1]);
  	      // Anti-windup: the integral grows only while the unclamped output is strictly between 0
  	      // and MaxValue. At either bound the output is pinned to that bound and the integral is
  	      // frozen.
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
  	    // The float output is truncated to whole units so it can be compared with the run-time
  	    // position.
  	    LongValue = (long) AlbeVik.PidError[PidNo][2]; //hodnota PID
  	    long MinStep = GetUnSigValue(RunEpromAdr+37);
  	    CurrentValue = ActuatorTimeMeasurment(PidNo);
  	    AddressLengthAnalysis(RunEpromAdr+74);
  	    long ActMinTime = GetUnSigValueFromVar();
  	    // A new move is decided only after the minimum-on time stored at +74 has passed. Until
  	    // then the previous direction is held so the actuator does not chatter.
  	    if (ActMinTime < UnSigVariable1) 
	      {
	      // The next decision point is set at least MinStep after the current time.
	      ActMinTime = UnSigVariable1 + MinStep;
    	  switch (SigVariable1)
    	  	{
  	  	    case 1:	// ide hore
  	  	      if (LongValue >= CurrentValue + MinStep)
  	  	        {
  	  	  	    // A move is blocked toward a limit that is already reached: up is refused at the
  	  	  	    // up limit and down at the down limit.
  	  	  	    if (UnSigVariable2 != 2) Control = 1; 
  	  	        }
  	  	      break;
  	  	    	
  	  	    case 2: // ide dole
  	  	      if (LongValue + MinStep <= CurrentValue)
  	  	        {
  	  	        if (UnSigVariable2 != 1) Control = 2; 
	  	        }
  	  	      break;
  	  	    	
  	  	    // When stopped, an output of exactly 0 or MaxValue drives toward that end even within
  	  	    // MinStep. This lets the limit switch recalibrate the position.
  	  	    default:  // stoji alebo je valcek na zacat
	            if (LongValue == 0L)
	  	          {
	  	          if (UnSigVariable2 != 1L) Control = 2; //ide dole ak nieje hore
	  	          break;
	  	          }
	            if (LongValue == MaxValue)
	  	          {
    	          if (UnSigVariable2 != 2L) Control = 1; // ide hore ak nieje dole
	  		      break;
    	          }
    	          if(LongValue >= CurrentValue + MinStep)
    	            {
    	            if (UnSigVariable2 != 2L) Control = 1; // ide hore ak nieje dole
     	  		    break;
    	            }    
    	          if(LongValue + MinStep <= CurrentValue)
    	  		    {
    	  		    if (UnSigVariable2 != 1L) Control = 2;  //ide dole ak nieje hore
    	  		  	break;
    	  		    }
    	          // Inside the deadband of plus or minus MinStep the hold time is cleared so the
    	          // next cycle can decide again at once.
    	          ActMinTime = 0L;
    			  break;
    	      }
    	    AddressLengthAnalysis(RunEpromAdr+74);
  	  	    SetUnSigTarget(ActMinTime);
  	  	    }
  	    else Control = (short)SigVariable1;
  	  	}
  	else // PidEnable =0 
  		{
  		long Value = ActuatorTimeMeasurment(PidNo);
  		AlbeVik.PidError[PidNo][0] = 0.0f;
  		AlbeVik.PidError[PidNo][1] = 0.0f;
  		AlbeVik.PidError[PidNo][2] = Value;
  		AlbeVik.PidPeriod[PidNo] = 0L;

    	if ((0 != GetBitValue(RunEpromAdr+47))&&(0 == GetBitValue(RunEpromAdr+51))&&(UnSigVariable2 != 1))
  	  		Control = 1;
  	  	else
    		{
    	    if((0 != GetBitValue(RunEpromAdr+51))&&(0 == GetBitValue(RunEpromAdr+47))&&(UnSigVariable2 != 2))
  	  		Control = 2;
    		}
  		}
	 // Writes the move start time and the up and down output bits, which are never both 1. On a
	 // stop the start time is cleared to 0, which CalcPidTime reads as "not timing".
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
   * Sends Length bytes (1..1023) from a data block or the IO image and stores each reply at the
   * target. When finished it sets the Done bit at +13. Any setup failure sets the Error bit at
   * +17. Once either bit is set, nothing more is sent until both are cleared.
   */
  static void SpiMaster()
  	{
  	long Length;
    byte ReadData;
    byte Done;
    byte Error;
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
  	    int SourceDbNo = DataBlockNo;
  	    int SourceByteAdr = RegStartByteAdr;
    	 	  // Both operands must be non-constant memory references. A constant source or target
    	 	  // is an error.
    	 	  if (TempConstant == -1)
  	    	{
    	    AddressLengthAnalysis(RunEpromAdr+5);
    	    if (TempConstant == -1)
    	  	  {
    	  	  if (Hardware.SpiSetupWithPlcCode(AlbeVik.PlcEprom[RunEpromAdr+1]) == 0)
    	  	    {
		        Hardware.SpiCsOutput.low();
		        RegByteLength = 1;
		        if (SourceDbNo != 0)
		          {
		          for (int ifor=0; ifor < Length; ifor++)
		      	    {
                  // Writing stops past byte 3072 of the target, but the loop still runs to Length
                  // without sending the remaining bytes.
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
                // The SPI bus is released and chip select is raised only after a full transfer. An
                // early return on PrgErr leaves chip select low.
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
  	}}
