/*
 * Translates between integer shutter-speed codes and named constants, with one switch for each
 * direction. fromValue turns a raw code into a constant, and getValue turns a constant back into
 * the same code. The two tables must therefore be edited together to keep every round trip exact.
 */
package com.belvaza.video;

/**
 * Constants are declared in ascending order of their codes, from 0x60 to 0xa0, but the ordinal is
 * not the code. SS1_40 has ordinal 1 and code 0x63, so callers must use getValue rather than
 * ordinal().
 */
public enum ShutterSpeed {
    SS1_30,
    SS1_40,
    SS1_45,
    SS1_50,
    SS1_60,
    SS1_80,
    SS1_90,
    SS1_100,
    SS1_125,
    SS1_160,
    SS1_180,
    SS1_200,
    SS1_250,
    SS1_320,
    SS1_350,
    SS1_400,
    SS1_500,
    SS1_640,
    SS1_750,
    SS1_800,
    SS1_1000,
    SS1_1250,
    SS1_1500,
    SS1_1600,
    SS1_2000,
    SS1_2500,
    SS1_3000,
    SS1_3200,
    SS1_4000,
    SS1_5000,
    SS1_6000,
    SS1_6400,
    SS1_8000;

    /**
     * Accepts only the 33 listed codes. The codes are not contiguous, so a value in a gap such as
     * 0x61, or anything outside 0x60 to 0xa0, falls through and yields null, which callers must
     * check before use.
     */
    public static ShutterSpeed fromValue(int val) {
        switch (val) {
            case 0x60: return SS1_30;
            case 0x63: return SS1_40;
            case 0x64: return SS1_45;
            case 0x65: return SS1_50;
            case 0x68: return SS1_60;
            case 0x6b: return SS1_80;
            case 0x6c: return SS1_90;
            case 0x6d: return SS1_100;
            case 0x70: return SS1_125;
            case 0x73: return SS1_160;
            case 0x74: return SS1_180;
            case 0x75: return SS1_200;
            case 0x78: return SS1_250;
            case 0x7b: return SS1_320;
            case 0x7c: return SS1_350;
            case 0x7d: return SS1_400;
            case 0x80: return SS1_500;
            case 0x83: return SS1_640;
            case 0x84: return SS1_750;
            case 0x85: return SS1_800;
            case 0x88: return SS1_1000;
            case 0x8b: return SS1_1250;
            case 0x8c: return SS1_1500;
            case 0x8d: return SS1_1600;
            case 0x90: return SS1_2000;
            case 0x93: return SS1_2500;
            case 0x94: return SS1_3000;
            case 0x95: return SS1_3200;
            case 0x98: return SS1_4000;
            case 0x9b: return SS1_5000;
            case 0x9c: return SS1_6000;
            case 0x9d: return SS1_6400;
            case 0xa0: return SS1_8000;
        }
        return null;
    }

    /**
     * Returns the code that fromValue maps back to this constant; for example, SS1_60 gives 0x68,
     * and fromValue(0x68) gives SS1_60.
     */
    public int getValue() {
        switch (this) {
            case SS1_30: return 0x60;
            case SS1_40: return 0x63;
            case SS1_45: return 0x64;
            case SS1_50: return 0x65;
            case SS1_60: return 0x68;
            case SS1_80: return 0x6b;
            case SS1_90: return 0x6c;
            case SS1_100: return 0x6d;
            case SS1_125: return 0x70;
            case SS1_160: return 0x73;
            case SS1_180: return 0x74;
            case SS1_200: return 0x75;
            case SS1_250: return 0x78;
            case SS1_320: return 0x7b;
            case SS1_350: return 0x7c;
            case SS1_400: return 0x7d;
            case SS1_500: return 0x80;
            case SS1_640: return 0x83;
            case SS1_750: return 0x84;
            case SS1_800: return 0x85;
            case SS1_1000: return 0x88;
            case SS1_1250: return 0x8b;
            case SS1_1500: return 0x8c;
            case SS1_1600: return 0x8d;
            case SS1_2000: return 0x90;
            case SS1_2500: return 0x93;
            case SS1_3000: return 0x94;
            case SS1_3200: return 0x95;
            case SS1_4000: return 0x98;
            case SS1_5000: return 0x9b;
            case SS1_6000: return 0x9c;
            case SS1_6400: return 0x9d;
            case SS1_8000: return 0xa0;
        }
        // Reached only if a constant lacks a case above; every current constant has one.
        return 0x00;
    }
}
