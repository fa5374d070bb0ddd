package com.zenvovo.imprivataid.bl.ble;

import com.zenvovo.logger.Log;
import com.zenvovo.logger.Workflow;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.sourceforge.juint.UInt8;

/**
 * Reassembles chunks across addChunk calls on one instance. A completed result returns the
 * internal buffer list itself.
 */
public class Dechunker {
    private List<UInt8> buffer;
    private long startTime;
    private int nChunksAdded;

    public Dechunker() {
        buffer = new ArrayList<>();
        buffer.clear();
        nChunksAdded = 0;
    }

    private static ChunkFlag getFlagFromRawValue(int rawValue) {
        switch(rawValue) {
            case 0:  return ChunkFlag.middle;
            case 1:  return ChunkFlag.first;
            case 2:  return ChunkFlag.last;
            case 3:  return ChunkFlag.only;
            default: return null;
        }
    }

    /**
     * Returns a failed result, adding nothing to the buffer, for an empty input, a short two-byte
     * header or a declared size that differs from the payload length.
     */
    public ChunkResult addChunk(List<UInt8> message) {
        Log.d(Workflow.hfa, "dechunker attempting to add chunk of " + message.size() + " bytes");
        boolean simpleHeaderMode;
        if (message.isEmpty()) {
            Log.e(Workflow.hfa, "dechunker failed: too few bytes");
            return new ChunkResult(false, null);
        }

        List<UInt8> rawPayload = new ArrayList<>();

        // The chunk header indicates the payload size and flags.
        // Since the largest message (&chunk) we need to support is ~8k bytes,
        // we allow for a 13 bit chunk size in the chunk header.  For sizes up to and including
        // 31 bytes, we use a 1-byte header containing the 5-bit chunk size plus the 2-bit flags
        // all fitting into the first byte.  For chunk sizes from 32 to 8191 we use a
        // 2 byte header containing the chunk size and flags (5+8+2 bits)
        int chunkSize;
        // Bit 32 clear means a one-byte header with a 5-bit size. Set means a two-byte header with
        // a 13-bit size.
        simpleHeaderMode = (message.get(0).intValue() & 32) == 0;
        if (simpleHeaderMode) {
            chunkSize = message.get(0).intValue() & 31;
            // payload starts after header
            rawPayload.addAll(message);
            rawPayload.remove(0);
        } else {
            if (message.size() < 2) {
                Log.e(Workflow.hfa, "dechunker failed: too few bytes");
                return new ChunkResult(false, null);
            }
            // Example: header bytes 97 and 44 give ((97&31)<<8)+44 = 300 bytes, and 97>>6 = 1 is
            // the first flag.
            chunkSize = ((message.get(0).intValue() & 31) << 8) + message.get(1).intValue();
            // payload starts after the 2-byte header
            rawPayload.addAll(message);
            rawPayload.remove(0);
            rawPayload.remove(0);
        }
        // Extra or missing payload bytes reject the whole chunk.
        if (chunkSize != rawPayload.size()) {
            Log.e(Workflow.hfa, "dechunker failed: bad length");
            return new ChunkResult(false, null);
        }

        // Get "flag" from the two top bits of the first byte
        ChunkFlag flag = getFlagFromRawValue(message.get(0).intValue() >> 6);
        if (flag == null) {
            Log.e(Workflow.hfa, "dechunker failed: unknown flag from raw value");
            return new ChunkResult(false, null);
        }

        // Add payload by flag
        return addChunk(flag, rawPayload);
    }

    /**
     * first and only start a new message: they empty the buffer and reset the timer and chunk
     * count before adding the payload. middle and last append to what the buffer holds.
     */
    private ChunkResult addChunk(ChunkFlag flag, List<UInt8> rawPayload) {
        switch (flag) {
            case first:
            case only: {
                startTime = Calendar.getInstance().getTimeInMillis();
                buffer.clear();
                buffer.addAll(rawPayload);
                nChunksAdded = 1;
                Log.d(Workflow.hfa, "dechunker created buffer with " + rawPayload.size() + " bytes " + flag.toString());
                break;
            }
            case middle:
            case last: {
                int sz = buffer.size();
                buffer.addAll(rawPayload);
                nChunksAdded += 1;
                Log.d(Workflow.hfa, "dechunker enlarged buffer to " + rawPayload.size() + " + " + sz + " = " + buffer.size() + " bytes. " + nChunksAdded + " chunks " + flag.toString());
                break;
            }
            default: Log.d(Workflow.hfa, "Unknown chunk flag " + flag);
        }

        // Return based on flag
        switch (flag) {
            case first:
            case middle: {
                // Multiple chunks do not have a final result yet.
                return new ChunkResult(true, null);
            }
            case only:
            case last: {
                // Time since the latest first or only chunk, logged in whole seconds by integer
                // division.
                long elapsedTime = Calendar.getInstance().getTimeInMillis() - startTime;
                Log.i(Workflow.hfa, "dechunker complete, " + nChunksAdded + " chunk(s)," + buffer.size() + "bytes, " + elapsedTime / 1000 + " secs");
                return new ChunkResult(true, buffer);
            }
            default: Log.d(Workflow.hfa, "Unknown chunk flag " + flag);
        }

        // Reached only for a flag outside the four values.
        return new ChunkResult(false, null);
    }
}
