/*
 * Abstract base for chunked byte transforms: process converts one chunk and reports where its
 * output lies in the returned array, and processFinal returns bytes held back until the input
 * ends. processOnlyChunk combines both for a single whole input.
 */
package fi.selbenix.maggio.reader.loading;

import java.util.Arrays;

public abstract class DataProcessor {
    /*
        Convenience method which takes a single input chunk
        that is to be processed in full.
    */
    public byte[] processOnlyChunk(byte[] chunkData) {
        int[] outProcessedOffsetAndLength = new int[2];

        byte[] outBuffer =
            process(chunkData, 0, chunkData.length, outProcessedOffsetAndLength);

        if (outBuffer == null) {
            return null;
        }

        int processedOffset = outProcessedOffsetAndLength[0];
        int processedLength = outProcessedOffsetAndLength[1];

        // The returned array may be a larger shared buffer, so only the reported region is copied
        // out: 32 valid bytes in an 8208-byte buffer become a 32-byte array.
        if (processedOffset != 0 || processedLength != outBuffer.length) {
           outBuffer = Arrays.copyOfRange(outBuffer, processedOffset, processedOffset + processedLength);
        }

        byte[] finalBytes = processFinal();

        if (finalBytes == null) {
            return null;
        }

        // Trailing bytes are appended after the chunk output, e.g. 32 from process plus 16 from
        // processFinal gives 48 bytes; an empty final array leaves the result as is.
        if (finalBytes.length > 0) {
            byte[] combined = new byte[outBuffer.length + finalBytes.length];
            System.arraycopy(outBuffer,0, combined,0, outBuffer.length);
            System.arraycopy(
                finalBytes,0, combined,outBuffer.length, finalBytes.length);

            outBuffer = combined;
        }

        return outBuffer;
    }

    /*
        Should return
            outProcessedOffsetAndLength[0] = offset of the processed data
            outProcessedOffsetAndLength[1] = length of the processed data
    */
    public abstract byte[] process(
        byte[] inData, int inOffset, int inLength, int[] outProcessedOffsetAndLength);

    public abstract byte[] processFinal();
}
