package com.gardetra.android.utils;

import android.util.Base64;
import android.util.Log;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds one AES key and converts strings to and from Base64 ciphertext.
 */
public class CryptoAES {
	public static final String TAG = CryptoAES.class.getSimpleName();

	// AES key lengths (in bits)
	public static int mAES128 = 128;
	// Cipher Modes
	public static String mCBC = "CBC";
	// Paddings
	public static String mPKCS5Padding = "PKCS5Padding";
	// ALGO
	public static String mAES = "AES";

	// IV size (in bytes)
	private int mIVSize = 16;

	private SecretKeySpec mAESKey;
	private IvParameterSpec mAESIV;
	protected Cipher mCipher;
	private String mMode;
	private String mPadding;

	public CryptoAES(byte[] aesKey, byte[] aesIV, String givenMode,
			String givenPadding) throws NoSuchAlgorithmException,
			NoSuchPaddingException {
		// A random key lives only in this instance, so only this object can decrypt what it
		// encrypts. If generation returns null, SecretKeySpec throws IllegalArgumentException.
		if (aesKey == null) {
			// Randomly generate a 128-bit AES Key, then wrap it into SecretKeySpec
			mAESKey = new SecretKeySpec(generateAESKey(mAES128), mAES);
		} else {
			// copy the given key
			mAESKey = new SecretKeySpec(aesKey, mAES);
		}

		if (aesIV == null) {
			// Randomly generate a 16-byte IV (IV needs to be 128 bits long)
			mAESIV = new IvParameterSpec(loadIV());
		} else {
			// copy given IV
			mAESIV = new IvParameterSpec(aesIV);
		}

		// save the given mode and padding
		mMode = givenMode;
		mPadding = givenPadding;

		// create a cipher instance
		mCipher = Cipher.getInstance(getCipherTypeByCipherAndModeAndPadding(
				mAES, mMode, mPadding));
	}

	/**
	 * Generate AES Key for given length in bits.
	 */
	public static byte[] generateAESKey(final int keySize) {
		// Set Key size here
		byte[] key;
		SecretKey secretKey;

		try {
			// Get the KeyGenerator for AES/Rijndael algorithm
			KeyGenerator kgen = KeyGenerator.getInstance(mAES);
			kgen.init(keySize); // 128, 192 or 256 bits

			// Generate the key
			secretKey = kgen.generateKey();
			key = secretKey.getEncoded();

			// check key size
			int[] supportedAESKeySize = { 128, 192, 256 };
			// check given key size b/w 128, 192 or 256 bits
			if (!(key.length * 8 == supportedAESKeySize[0]
							|| key.length * 8 == supportedAESKeySize[1] || key.length * 8 == supportedAESKeySize[2])) {
				// supported AES key sizes are 128, 192 and 256 bits.
				return null;
			}
		} catch (NoSuchAlgorithmException e) {
			Log.v(TAG, "Error generating AES key: + " + e);
			return null; // report error to the caller.
		}
		return key;
	}

	/**
	 * Generate Initialization Vector for AES Encryption in CBC mode.
	 */
	private byte[] loadIV() {
		// 16 bytes is the AES block size.
		byte[] iv = new byte[mIVSize];
		SecureRandom randomSess = new SecureRandom();
		randomSess.nextBytes(iv);
		return iv;
	}

	/**
	 * Returns Base64 text in DEFAULT form, which has line breaks, or null on any failure. getBytes
	 * here and new String in decrypt both use the platform default charset.
	 */
	public String encrypt(String text){
        try {
            // Set up the cipher instance. The cipher instance comprises of an algorithm, and a padding scheme
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");


            // Initialize the cipher instance with a mode
            cipher.init(Cipher.ENCRYPT_MODE, mAESKey);

            // Encrypt the bytes
            final byte[] text_byte = cipher.doFinal(text.getBytes());

            // Base64-encode the bytes
            final String text_enc = encodeToBase64(text_byte);
            return text_enc;
        } catch (Exception e) {
            Log.v(TAG, "Error encrypting message: + " + e);
            return null; // report error to the caller.
        }
    }

	/**
	 * Accepts output of encrypt made with the same key. Bad Base64, a wrong key or a padding
	 * failure all give null.
	 */
	public String decrypt(String cipherText) {
		try {
			// Set up the cipher instance. The cipher instance comprises of an algorithm, and a padding scheme
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5PADDING");

			// Initialize the cipher instance with a mode
			cipher.init(Cipher.DECRYPT_MODE, mAESKey);

			// DeCode the BAse64 encoded bytes
			final byte[] text_deenc = decodeFromBase64(cipherText);

			// Decrypt the bytes
			final byte[] text_ende = cipher.doFinal(text_deenc);

			// Get the original String
			final String text_de = new String(text_ende);

			return text_de;
		} catch (Exception e) {
			Log.v(TAG, "Error decrypting message: + " + e);
			return null; // report error to the caller.
		}
	}

	/**
	 * Returns the cipher type (algorithm/mode/padding)
	 */
	private String getCipherTypeByCipherAndModeAndPadding(String cipher,
			String mode, String padding) {
		return (cipher + "/" + mode + "/" + padding);
	}

	/**
     * This function encodes the given byte array to its Base64 representation
     */
    private String encodeToBase64(final byte[] in) {
        String out = null;

        out = Base64.encodeToString(in, Base64.DEFAULT);
        return (out);
    }

		/**
     * This function decodes the given Base64 string to its byte array representation
     */
    private byte[] decodeFromBase64(final String in) {
        byte[] out = null;

        out = Base64.decode(in, Base64.DEFAULT);
        return (out);
    }
}
