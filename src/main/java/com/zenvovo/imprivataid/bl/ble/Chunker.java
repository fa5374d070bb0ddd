package com.zenvovo.imprivataid.bl.ble;

import com.zenvovo.logger.Log;
import com.zenvovo.logger.Workflow;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import net.sourceforge.juint.UInt8;

public class Chunker {
    /**
     * Splits a message into chunks, each a header followed by payload. An empty message gives an
     * empty list, not a chunk with no payload.
     */
    public List<List<UInt8>> makeChunks(UInt8[] message, int chunkSize) {
        // We allow a "chunk size" of up to 13 bits maximum (8191 bytes).
        // Out-of-range sizes fall back to that maximum.
        if (chunkSize < 1 || chunkSize > 8191)
            chunkSize = 8191;

        List<List<UInt8>> chunks = new ArrayList<>();
        int ofs = 0;
        int totalSize = message.length;

        while (ofs < totalSize) {
            // nxt can pass the end on the final chunk. payloadEnd clamps the copy, and nxt >=
            // totalSize marks the chunk last or only.
            int nxt = ofs + chunkSize;
            int payloadEnd = Math.min(nxt, totalSize);

            // Assign a "flag" to the chunk: first, middle, last, or only
            // (when the whole message fits into a single chunk)
            ChunkFlag flag = getFlag(chunks, nxt, totalSize);

            List<UInt8> rawPayload = range(ofs, payloadEnd, message);
            int size = rawPayload.size();

            // Each chunk consists of a header, followed by the raw payload.
            // The header indicates the payload size and flags.
            // Since the largest message (&chunk) we need to support is ~8k bytes,
            // we allow for a 13 bit chunk size in the chunk header.  For sizes up to and including
            // 31 bytes, we use a 1-byte header containing the 5-bit length plus the 2-bit flags
            // all fitting into one byte.  For lengths from 32 to 8191 we use a
            // 2 byte header containing the length and flags (5+8+2 bits)

            // flags occupy the two top bits of the first header byte
            int msb = getRawValue(flag) << 6;

            // store chunk size message size before message
            UInt8[] header;
            // Example: a 20-byte payload with flag only (3) gives 3<<6 = 192, and 192+20 = 212 as
            // the single header byte.
            if (size <= 31)
                header = new UInt8[] { new UInt8((msb + size) & 0xFF) };
            else {
                UInt8 lsb = new UInt8(size);
                // Bit 32 tells Dechunker that a second header byte follows.
                msb = msb | 32;
                // Example: a 300-byte first chunk gives 64|32 = 96, plus 300>>8 = 1, so the first
                // byte is 97.
                msb += size >> 8;   // 5-bit size in msb + 8-bit size in lsb
                header = new UInt8[] {new UInt8(msb), lsb };
            }
            chunks.add(append(header, rawPayload));
            Log.d(Workflow.hfa, chunks.toString());
            ofs = nxt;
        }

        return chunks;
    }

    /**
     * The first chunk is only if it reaches the end, otherwise first. Later chunks are last if
     * they reach the end, otherwise middle.
     */
    private ChunkFlag getFlag(List<List<UInt8>> chunks, int nxt, int totalSize) {
        return chunks.isEmpty()
                ? nxt < totalSize
                ?  ChunkFlag.first
                : ChunkFlag.only
                : nxt < totalSize
                ?  ChunkFlag.middle
                : ChunkFlag.last;
    }

    private static List<UInt8> range(int from, int to, UInt8[] bytes) {
        List<UInt8> rawPayload = new LinkedList<>();
        for (int i = from; i < to; ++i) rawPayload.add(bytes[i]);
        return rawPayload;
    }

    private static List<UInt8> append(UInt8[] prefix, List<UInt8> suffix) {
        List<UInt8> msg = new ArrayList<>();
        for (UInt8 b: prefix) msg.add(b);
        msg.addAll(suffix);
        return msg;
    }

    /**
     * These values must match Dechunker.getFlagFromRawValue.
     */
    private int getRawValue(ChunkFlag flag) {
        switch(flag) {
            case first:  return 1;
            case middle: return 0;
            case last:   return 2;
            case only:   return 3;
            default:     return 4;
        }
    }
}
