package AlbeVik;

/**
 * Static state for walking the instruction stream held in AlbeVik.PlcEprom. RunEpromAdr and
 * LastEprAddressBeforeNot are byte offsets into that array, and all callers share them.
 */
public class Network {

	static int RunEpromAdr = 0;
	static int LastEprAddressBeforeNot = 0;
	static int NotNegativeAdr = 0;
	static int NotPositiveAdr = 0;

	/*
	 * Moves LastEprAddressBeforeNot past the instruction stored at that address,
	 * resetting the outputs, timers and controllers that instruction drives.
	 */
	static void InstructionLength() {	
		// Opcodes are read as unsigned bytes, so the cases cover 0 to 255. Any opcode not listed,
		// such as 155 to 252, is skipped one byte at a time, the same as opcode 0.
		switch (Helper.UByteToShort(AlbeVik.PlcEprom[LastEprAddressBeforeNot]))
		{
			case 0:
				LastEprAddressBeforeNot++;
				break;
			case 1:
				// The byte at offset 11 picks which stored successor to follow. A value of exactly
				// 1 uses offset 5, and any other value uses offset 8. Opcodes 2, 6 and 7 share
				// this rule.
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
				// RegAdrMake must run before SetBitValue, because SetBitValue writes to the
				// address most recently prepared.
				RegAdrMake(LastEprAddressBeforeNot + 1);	
				SetBitValue(0);
				LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 5);
				break;
			case 4:
				LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 5);
				break;
			case 5:
				LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 5);
				break;
			case 6:
				RegAdrMake(LastEprAddressBeforeNot + 1);			
				SetBitValue(0);
				if (AlbeVik.PlcEprom[LastEprAddressBeforeNot + 11] != 1)
					LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 8);
				else										
					LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 5);
				break;
			case 7:
				// Only when the addressed bit is nonzero does opcode 7 clear the current bit
				// target and move RunEpromAdr as well. That makes a later opcode 255 resume here
				// rather than at the older address. When the bit is zero, only
				// LastEprAddressBeforeNot moves.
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
				// Longer records apply the same choice with a flag at offset 15. A value of 1
				// follows offset 9, and anything else follows offset 12. Opcodes 8 to 25, 109 and
				// 110 use this rule.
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
				if (AlbeVik.PlcEprom[LastEprAddressBeforeNot + 15] != 1)
					LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 12);
				else										
					LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 9);
				break;
			case 26: 
			case 27: 
				LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 7);
				break;
			case 28: 
				// Opcode 28 keeps two addresses: the one read at offset 4 and the current
				// RunEpromAdr. It then jumps both pointers to the address read at offset 1. The
				// order matters, because NotPositiveAdr must capture RunEpromAdr before it is
				// overwritten.
				NotNegativeAdr = GetEpromAddress(LastEprAddressBeforeNot + 4);
				NotPositiveAdr = RunEpromAdr;
				RunEpromAdr = GetEpromAddress(LastEprAddressBeforeNot + 1);
				LastEprAddressBeforeNot = RunEpromAdr;
				break;
			case 29: 
				RegAdrMake(LastEprAddressBeforeNot + 12);
				SetBitValue(0);
				// The PWM channel index is the unsigned byte at offset 1. The bit target at offset
				// 12 is cleared before the channel's active flag and its value are zeroed.
				AlbeVik.PwmActive[Helper.UByteToShort(AlbeVik.PlcEprom[LastEprAddressBeforeNot + 1])] = 0;
				AlbeVik.PwmValue[Helper.UByteToShort(AlbeVik.PlcEprom[LastEprAddressBeforeNot + 1])] = 0;
				LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 16);
				break;
			case 30: 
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
				LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 15);
				break;
			case 46: 
			case 47: 
			case 48: 
				LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 9);
				break;
			case 49: 
				// Opcodes 49 to 51 clear PlcIO[3328 + index], where the index is the byte at
				// offset 1. Opcode 51 has a longer record, 18 bytes instead of 14.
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
				// Opcode 52 clears both the output bit and TimerActive, so a later opcode 53 or
				// 113 on the same index sees the timer as inactive.
				AlbeVik.PlcIO[3072 + Helper.UByteToShort(AlbeVik.PlcEprom[LastEprAddressBeforeNot + 1])] = 0;
				AlbeVik.TimerActive[Helper.UByteToShort(AlbeVik.PlcEprom[LastEprAddressBeforeNot + 1])] = 0;
				LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 10);
				break;
			case 53: 
				// The timer index is the unsigned byte at offset 1. Its output bit lives at
				// PlcIO[3072 + index]; for example, index 5 maps to PlcIO[3077].
				switch (AlbeVik.TimerActive[Helper.UByteToShort(AlbeVik.PlcEprom[LastEprAddressBeforeNot + 1])])
				{
					case 2:		// Timer ist Aktive
						AlbeVik.PlcIO[3072 + Helper.UByteToShort(AlbeVik.PlcEprom[LastEprAddressBeforeNot + 1])] = 1;
						break;
					// In state 3 the preset is loaded from offset 2 first, and the timer is then
					// moved to state 2. A second pass therefore keeps the running value instead of
					// reloading it.
					case 3:		// Timer ist gerade gestartet
						AlbeVik.TimerSetValue[Helper.UByteToShort(AlbeVik.PlcEprom[LastEprAddressBeforeNot + 1])] = GetUnSigValue(LastEprAddressBeforeNot + 2);
						AlbeVik.TimerActive[Helper.UByteToShort(AlbeVik.PlcEprom[LastEprAddressBeforeNot + 1])] = 2;
						AlbeVik.PlcIO[3072 + Helper.UByteToShort(AlbeVik.PlcEprom[LastEprAddressBeforeNot + 1])] = 1;
						break;
					default:		// Timer ist Inaktive
						AlbeVik.PlcIO[3072 + Helper.UByteToShort(AlbeVik.PlcEprom[LastEprAddressBeforeNot + 1])] = 0;
						break;			
				}
				// After the state switch, the current TimerSetValue is written to the target
				// decoded at offset 7, whatever the branch taken.
				AddressLengthAnalysis(LastEprAddressBeforeNot + 7);
				SetUnSigTarget(AlbeVik.TimerSetValue[Helper.UByteToShort(AlbeVik.PlcEprom[LastEprAddressBeforeNot + 1])]);
				LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 10);
				break;
			case 54: 
				LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 2);
				break;
			case 55: 
				// Opcode 55 has a variable length. The skip is 3 plus the byte at offset 2, which
				// is added as a signed Java byte. For example, a stored 4 gives offset 7.
				LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 3 + AlbeVik.PlcEprom[LastEprAddressBeforeNot + 2]);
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
				LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 7);
				break;
			case 98: 
			case 99: 
			case 100: 
				LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 14);
				break;
			case 101: 
				LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 27);
				break;
			case 102: 
				// Every PID slot for the index at offset 1 is zeroed: the active flag, the period
				// and all three stored errors. The float target at offset 30 is also set to 0.0.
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
				// The unsigned target at offset 10 is zeroed first, followed by the three bits at
				// offsets 13, 17 and 21.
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
				// A nonzero bit at offset 1 sets the bit at offset 5 to 1, and a zero bit resets
				// it to 0. Opcode 110 does the reverse.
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
				// A nonzero TimerActive with a set value that has reached 0 ends the timer here.
				// Both its state and its output bit are cleared.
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
				RegAdrMake(LastEprAddressBeforeNot + 13);
				SetBitValue(0);
				RegAdrMake(LastEprAddressBeforeNot + 17);
				SetBitValue(0);
				LastEprAddressBeforeNot = GetEpromAddress(LastEprAddressBeforeNot + 21);
				break;
			case 132: 
				// Opcodes 132 and 133 clear the same leading fields. Opcode 133 clears one more
				// bit, at offset 37, yet skips only 41 bytes, against 45 for opcode 132.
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
				// Opcode 136 resets the same PID state as opcode 102. It also clears the two bits
				// at offsets 63 and 67 and the unsigned target at offset 71.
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
				// Opcodes 253 and 254 add a fixed 5 bytes directly instead of reading a successor
				// through GetEpromAddress.
				LastEprAddressBeforeNot += 5;
				break;
			case 254: 
				LastEprAddressBeforeNot += 5;
				break;
			case 255: 
				// Opcode 255 does not advance through the stream. It sends the walk back to
				// RunEpromAdr, so an earlier case must have set RunEpromAdr, or the walk restarts
				// from wherever it last pointed.
				LastEprAddressBeforeNot = RunEpromAdr;
				break;
			default: 
				LastEprAddressBeforeNot++;
				break;
		}		
	}
	
}
