package com.zenvovo.imprivataid.bl.ble;

/**
 * Wire values are middle 0, first 1, last 2, only 3. These differ from declaration order, so never
 * use ordinal().
 */
enum ChunkFlag {
        first,  // first chunk of a multiple-chunk message
        middle, // some (not first, not last) chunk of a multiple-chunk message
        last,   // last chunk of a multiple-chunk message
        only    // single-chunk message
}
