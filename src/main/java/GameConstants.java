/**
 * Shared integer constants, grouped in declaration order.
 */
public class GameConstants {
	/**
	 * Every field is a compile-time constant, so Java copies its value into the classes that use
	 * it; after changing a value, those classes must be recompiled too. The GROUP1 values are
	 * declared in the order 6, 7, 5, 11.
	 */
	static final int GROUP1_VALUE6 = 6;
	static final int GROUP1_VALUE7 = 7;
	static final int GROUP1_VALUE5 = 5;
	static final int GROUP1_VALUE11 = 11;
	static final int GROUP2_VALUE1 = 1;
	static final int GROUP2_VALUE2 = 2;
	static final int GROUP2_VALUE3 = 3;
	static final int GROUP2_VALUE4 = 4;
	/**
	 * BIT_n equals 1 shifted left n places, so each constant sets exactly one bit. They can be
	 * joined with | into masks and tested with &.
	 */
	static final int BIT_0 = 1;
	static final int BIT_1 = 2;
	static final int BIT_2 = 4;
	static final int BIT_3 = 8;
	static final int BIT_4 = 16;
	static final int BIT_5 = 32;
	static final int BIT_6 = 64;
	static final int BIT_7 = 128;
	static final int BIT_8 = 256;
	static final int BIT_9 = 512;
	static final int BIT_10 = 1024;
	static final int BIT_11 = 2048;
	static final int BIT_12 = 4096;
	static final int BIT_13 = 8192;
	static final int BIT_14 = 16384;
	static final int BIT_15 = 32768;
	static final int BIT_16 = 65536;
	static final int BIT_17 = 131072;
	static final int BIT_18 = 262144;
	static final int BIT_19 = 524288;
	// Combinations of the bits above
	static final int BITS_2_12 = 4100;
	static final int BITS_4_14 = 16400;
	static final int BITS_5_13 = 8224;
	static final int BITS_1_15 = 32770;
	static final int BITS_9_16_18 = 328192;
	static final int BITS_9_18 = 262656;
	/**
	 * The groups from here on reuse small numbers such as 0, 1 and 2. An int carries no group, so
	 * a value from one group compares equal to the same number in any other group.
	 */
	static final int GROUP3_VALUE0 = 0;
	static final int GROUP3_VALUE1 = 1;
	static final int GROUP3_VALUE2 = 2;
	static final int GROUP3_VALUE3 = 3;
	static final int GROUP4_VALUE2 = 2;
	static final int GROUP5_VALUE0 = 0;
	static final int GROUP5_VALUE1 = 1;
	static final int GROUP6_VALUE0 = 0;
	static final int GROUP6_VALUE1 = 1;
	static final int GROUP6_VALUE2 = 2;
	static final int GROUP6_VALUE3 = 3;
	static final int GROUP6_VALUE4 = 4;
	static final int GROUP6_VALUE5 = 5;
	static final int GROUP6_VALUE6 = 6;
	static final int GROUP6_VALUE7 = 7;
	static final int GROUP6_VALUE8 = 8;
	static final int GROUP6_VALUE9 = 9;
	static final int GROUP7_VALUE0 = 0;
	static final int GROUP7_VALUE1 = 1;
	static final int GROUP8_VALUE0 = 0;
	static final int GROUP8_VALUE1 = 1;
	static final int GROUP8_VALUE2 = 2;
	static final int GROUP9_VALUE0 = 0;
	static final int GROUP9_VALUE1 = 1;
	static final int GROUP9_VALUE2 = 2;
	static final int GROUP10_VALUE0 = 0;
	static final int GROUP10_VALUE1 = 1;
	static final int GROUP10_VALUE2 = 2;
	static final int GROUP10_VALUE3 = 3;
	static final int GROUP11_VALUE0 = 0;
	static final int GROUP11_VALUE1 = 1;
	static final int GROUP12_VALUE0 = 0;
	static final int GROUP12_VALUE1 = 1;
	static final int GROUP13_VALUE0 = 0;
	/**
	 * GROUP13 has no values between 0 and 97.
	 */
	static final int GROUP13_VALUE97 = 97;
	static final int GROUP13_VALUE98 = 98;
	static final int GROUP13_VALUE99 = 99;
	static final int GROUP14_VALUE0 = 0;
	static final int GROUP14_VALUE1 = 1;
	static final int GROUP14_VALUE2 = 2;
	/**
	 * GROUP15 has a single value, 15.
	 */
	static final int GROUP15_VALUE15 = 15;
	static final int GROUP16_VALUE0 = 0;
	static final int GROUP16_VALUE1 = 1;
	static final int GROUP16_VALUE2 = 2;
	static final int GROUP16_VALUE3 = 3;
	static final int GROUP16_VALUE4 = 4;
	static final int GROUP16_VALUE5 = 5;
	static final int GROUP16_VALUE6 = 6;
	static final int GROUP16_VALUE7 = 7;
	static final int GROUP16_VALUE8 = 8;
	static final int GROUP16_VALUE9 = 9;
	static final int GROUP16_VALUE10 = 10;
	static final int GROUP16_VALUE11 = 11;
	static final int GROUP16_VALUE12 = 12;
	static final int GROUP16_VALUE13 = 13;
	static final int GROUP16_VALUE14 = 14;
	static final int GROUP16_VALUE15 = 15;
	/**
	 * GROUP16 runs from 0 through 15 and then jumps to 20, with no 16 to 19.
	 */
	static final int GROUP16_VALUE20 = 20;
	/**
	 * GROUP17 has 10, 12 and 13 but no 11.
	 */
	static final int GROUP17_VALUE10 = 10;
	static final int GROUP17_VALUE12 = 12;
	static final int GROUP17_VALUE13 = 13;
	static final int GROUP18_VALUE0 = 0;
	static final int GROUP18_VALUE1 = 1;
	static final int GROUP18_VALUE2 = 2;
	static final int GROUP18_VALUE3 = 3;
	static final int GROUP18_VALUE5 = 5;
	static final int GROUP19_VALUE0 = 0;
	static final int GROUP19_VALUE1 = 1;
	static final int GROUP19_VALUE2 = 2;
	static final int GROUP19_VALUE3 = 3;
	static final int GROUP19_VALUE4 = 4;
	/**
	 * GROUP19 runs from 0 through 4 and then has only 7 and 19.
	 */
	static final int GROUP19_VALUE7 = 7;
	static final int GROUP19_VALUE19 = 19;
	static final int GROUP20_VALUE0 = 0;
	static final int GROUP20_VALUE1 = 1;
	static final int GROUP20_VALUE2 = 2;
	static final int GROUP20_VALUE3 = 3;
	static final int GROUP20_VALUE4 = 4;
	static final int GROUP20_VALUE5 = 5;
	static final int GROUP20_VALUE6 = 6;
	static final int GROUP20_VALUE7 = 7;
	static final int GROUP20_VALUE8 = 8;
	static final int GROUP20_VALUE9 = 9;
	static final int GROUP21_VALUE0 = 0;
	static final int GROUP21_VALUE1 = 1;
	static final int GROUP21_VALUE2 = 2;
	static final int GROUP22_VALUE0 = 0;
	static final int GROUP22_VALUE1 = 1;
	static final int GROUP22_VALUE2 = 2;
	static final int GROUP23_VALUE0 = 0;
	static final int GROUP23_VALUE1 = 1;
	static final int GROUP23_VALUE2 = 2;
	static final int GROUP23_VALUE3 = 3;
	static final int GROUP23_VALUE4 = 4;
	static final int GROUP23_VALUE5 = 5;
	/**
	 * GROUP24 starts at 1 rather than 0.
	 */
	static final int GROUP24_VALUE1 = 1;
	static final int GROUP24_VALUE2 = 2;
	static final int GROUP24_VALUE3 = 3;
	static final int GROUP24_VALUE4 = 4;
	static final int GROUP24_VALUE5 = 5;
	static final int GROUP25_VALUE0 = 0;
	static final int GROUP25_VALUE1 = 1;
}
