/*
 * Maps integer white-balance codes to named constants and back through two matching switches, so
 * fromValue and getValue must be changed together to keep each constant's code round-tripping.
 */
package com.belvaza.video;

/**
 * Declaration order does not follow the codes: CLICK and PASTED sit between PC_SET_FIVE and
 * XENON_FLASH, so ordinal() cannot stand in for getValue.
 */
public enum WhiteBalance {
    AUTO,
    DAYLIGHT,
    CLOUDY,
    TUNGSTEN,
    FLUORESCENT,
    FLASH,
    MANUAL,
    SHADE,
    COLOR_TEMP,
    PC_SET_ONE,
    PC_SET_TWO,
    PC_SET_THREE,
    MANUAL_TWO,
    MANUAL_THREE,
    MANUAL_FOUR,
    MANUAL_FIVE,
    PC_SET_FOUR,
    PC_SET_FIVE,
    CLICK,
    PASTED,
    XENON_FLASH,
    HALOGEN,
    FLUORESCENT_H;

    /**
     * Codes 7, 0xd, 0xe and 0x11, anything above 0x18, and negatives other than -1 and -2 match no
     * case and return null.
     */
    public static WhiteBalance fromValue(int val) {
        switch (val) {
            case 0: return AUTO;
            case 1: return DAYLIGHT;
            case 2: return CLOUDY;
            case 3: return TUNGSTEN;
            case 4: return FLUORESCENT;
            case 5: return FLASH;
            case 6: return MANUAL;
            case 8: return SHADE;
            case 9: return COLOR_TEMP;
            case 0xa: return PC_SET_ONE;
            case 0xb: return PC_SET_TWO;
            case 0xc: return PC_SET_THREE;
            case 0xf: return MANUAL_TWO;
            case 0x10: return MANUAL_THREE;
            case 0x12: return MANUAL_FOUR;
            case 0x13: return MANUAL_FIVE;
            case 0x14: return PC_SET_FOUR;
            case 0x15: return PC_SET_FIVE;
            case -1: return CLICK;
            case -2: return PASTED;
            case 0x16: return XENON_FLASH;
            case 0x17: return HALOGEN;
            case 0x18: return FLUORESCENT_H;
        }
        return null;
    }

    public int getValue() {
        switch (this) {
            case AUTO: return 0;
            case DAYLIGHT: return 1;
            case CLOUDY: return 2;
            case TUNGSTEN: return 3;
            case FLUORESCENT: return 4;
            case FLASH: return 5;
            case MANUAL: return 6;
            case SHADE: return 8;
            case COLOR_TEMP: return 9;
            case PC_SET_ONE: return 0xa;
            case PC_SET_TWO: return 0xb;
            case PC_SET_THREE: return 0xc;
            case MANUAL_TWO: return 0xf;
            case MANUAL_THREE: return 0x10;
            case MANUAL_FOUR: return 0x12;
            case MANUAL_FIVE: return 0x13;
            case PC_SET_FOUR: return 0x14;
            case PC_SET_FIVE: return 0x15;
            // The hex literals 0xffffffff and 0xfffffffe are the int values -1 and -2. They match
            // the negative cases in fromValue, so CLICK and PASTED round-trip.
            case CLICK: return 0xffffffff;
            case PASTED: return 0xfffffffe;
            case XENON_FLASH: return 0x16;
            case HALOGEN: return 0x17;
            case FLUORESCENT_H: return 0x18;
        }
        // This fallback equals AUTO's code and is reached only for a constant without a case
        // above; all current constants have one.
        return 0;
    }
}
