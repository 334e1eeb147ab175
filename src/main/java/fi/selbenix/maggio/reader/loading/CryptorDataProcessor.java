/*
 * Streams bytes through a javax.crypto Cipher in AES/CBC mode, with three factories choosing
 * decrypt or encrypt and no padding or PKCS5 padding. The hex key and IV are turned into bytes and
 * the cipher is initialised once in the constructor. process passes each chunk to Cipher.update,
 * writing into a reused output buffer, and processFinal returns whatever doFinal still holds. If
 * setup fails the cipher is left null and both methods return null, which callers treat as
 * failure.
 */
package fi.selbenix.maggio.reader.loading;

import android.os.SystemClock;

import fi.selbenix.common.Log;
import fi.selbenix.maggio.reader.util.StringUtils;

import java.security.GeneralSecurityException;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptorDataProcessor extends DataProcessor {
    private Cipher mCipher;
    /**
     * Reused by every process call: the array returned there is overwritten by the next call, and
     * only the length reported in outProcessedOffsetAndLength[1] is valid.
     */
    private byte[] mOutBuffer;

    private long mDecryptedBytes;
    private long mDecryptionTime;

    private CryptorDataProcessor(int operationMode,
                                 String encryptionIV,
                                 String encryptionKey,
                                 String crypto,
                                 String transform) {

        byte[] keyBytes = StringUtils.hexStringToByteArray(encryptionKey);
        byte[] ivBytes = StringUtils.hexStringToByteArray(encryptionIV);

        try {
            SecretKeySpec secretKey = new SecretKeySpec(keyBytes, crypto);
            mCipher = Cipher.getInstance(transform);
            mCipher.init(operationMode, secretKey, new IvParameterSpec(ivBytes));
            // Room for an 8192-byte chunk plus one block, since CBC update can emit bytes held
            // over from earlier input.
            mOutBuffer = new byte[8192 + mCipher.getBlockSize()];
        }
        catch (Exception e) {
            Log.error("Crypto failed: " + e.getMessage());
            Log.error(e);
            mCipher = null;
        }
    }

    public static DataProcessor newAESNoPaddingDecryptor(String encryptionIV, String encryptionKey) {
        return new CryptorDataProcessor(Cipher.DECRYPT_MODE, encryptionIV, encryptionKey, "AES", "AES/CBC/NoPadding");
    }

    public static DataProcessor newAESPKCS5PaddingDecryptor(String encryptionIV, String encryptionKey) {
        return new CryptorDataProcessor(Cipher.DECRYPT_MODE, encryptionIV, encryptionKey, "AES", "AES/CBC/PKCS5Padding");
    }

    public static DataProcessor newAESPKCS5PaddingEncryptor(String encryptionIV, String encryptionKey) {
        return new CryptorDataProcessor(Cipher.ENCRYPT_MODE, encryptionIV, encryptionKey, "AES", "AES/CBC/PKCS5Padding");
    }

    @Override
    public byte[] process(byte[] data, int startOffset, int length, int[] outProcessedOffsetAndLength) {
        if (mCipher == null) {
            return null;
        }
        if (outProcessedOffsetAndLength == null || outProcessedOffsetAndLength.length != 2) {
            throw new IllegalArgumentException("outProcessedOffsetAndLength must be int[] array with length of 2.");
        }

        long startTime = SystemClock.elapsedRealtime();

        // Grown when a larger chunk arrives: with AES's 16-byte block, a 10000-byte input can need
        // more than the initial 8208 bytes.
        if (mCipher.getOutputSize(length) > mOutBuffer.length) {
            // resize internal buffer
            mOutBuffer = new byte[mCipher.getOutputSize(length)];
        }

        int processedLength = 0;

        try {
            processedLength = mCipher.update(data, startOffset, length, mOutBuffer);
            // Output always starts at offset 0 of mOutBuffer.
            outProcessedOffsetAndLength[0] = 0;
            outProcessedOffsetAndLength[1] = processedLength;
        }
        catch (ShortBufferException e) {
            Log.error(e);
            return null;
        }

        // Throughput is measured only at log level 5 or above; it logs and resets after at least 1
        // MiB, e.g. 2 MiB in 500 ms logs 4096.00 KB/sec.
        if (Log.level >= 5) {
            long endTime = SystemClock.elapsedRealtime();
            mDecryptedBytes += processedLength;
            mDecryptionTime += (endTime - startTime);
            if (mDecryptionTime > 0 && mDecryptedBytes > 0 && mDecryptedBytes >= 1024 * 1024) {
                Log.debug(String.format(Locale.US, "Decryption speed: %.2f KB/sec", (double)mDecryptedBytes / 1024.0 / ((double)mDecryptionTime / 1000.0)));
                mDecryptedBytes = mDecryptionTime = 0;
            }
        }

        return mOutBuffer;
    }

    @Override
    public byte[] processFinal() {
        if (mCipher == null) {
            return null;
        }

        try {
            // In decrypt mode with PKCS5Padding this strips the padding; with NoPadding, leftover
            // partial-block input makes doFinal throw, which yields null.
            return mCipher.doFinal();
        }
        catch (GeneralSecurityException e) {
            Log.error(e);
            return null;
        }
    }
}
