/*
 * Outcome of one Dechunker.addChunk call: a success flag and the whole message, which is null
 * until a last or only chunk arrives and is the dechunker's own reused buffer.
 */
package com.zenvovo.imprivataid.bl.ble;

import java.util.List;

import net.sourceforge.juint.UInt8;

public class ChunkResult {
    private boolean mIsSuccess;
    private List<UInt8> mFinalResult;

    ChunkResult(boolean isSuccess, List<UInt8> finalResult) {
        mIsSuccess = isSuccess;
        mFinalResult = finalResult;
    }

    public boolean isSuccess() {
        return mIsSuccess;
    }
    public List<UInt8> getFinalResult() {
        return mFinalResult;
    }
}
