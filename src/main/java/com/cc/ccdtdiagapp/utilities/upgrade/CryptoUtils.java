/*
 * Decrypts AES-CBC files laid out as a 16-byte IV followed by PKCS5-padded ciphertext, using the
 * raw bytes of the key string as the AES key. decrypt parses the plaintext as a bracketed,
 * comma-separated list of numbers and returns them as bytes, while deCryptJson returns the
 * plaintext unchanged as a String. Both public decryption entry points delegate to one private
 * worker that reads the file, decrypts it and converts the result.
 */
package com.cc.ccdtdiagapp.utilities.upgrade;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {
	private static final String ALGORITHM = "AES";
	private static final String TRANSFORMATION = "AES/CBC/PKCS5PADDING";


	public static void encrypt(String key, File inputFile, File outputFile)
			throws Exception {
		doCrypto(Cipher.ENCRYPT_MODE, key, inputFile, outputFile,true);
	}

	public static byte[] decrypt(String key, File inputFile, File outputFile)
			throws Exception {
		return doCrypto(Cipher.DECRYPT_MODE, key, inputFile, outputFile,false);
	}
	public static String deCryptJson(String key, File inputFile, File outputFile)
			throws Exception {
		return deCryptJson(Cipher.DECRYPT_MODE, key, inputFile, outputFile,false);
	}


	private static byte[] doCrypto(int cipherMode, String key, File inputFile, File outputFile, boolean isWeb)
			throws Exception {
		try {

			FileInputStream fis = new FileInputStream(inputFile);
			// The ciphertext length is the file length minus the 16-byte IV, so a file shorter
			// than 16 bytes throws NegativeArraySizeException, which the catch below does not
			// cover.
			byte[] inputBytes = new byte[(int)inputFile.length()-16];
			byte[] iv = new byte[16];
			fis.read(iv);
			fis.read(inputBytes);
			fis.close();



			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			// key.getBytes() uses the platform default charset, and AES accepts only 16-, 24- or
			// 32-byte keys; any other length raises InvalidKeyException, which is then wrapped.
			Key secretKey = new SecretKeySpec(key.getBytes(), ALGORITHM);
			cipher.init(cipherMode,secretKey,new IvParameterSpec(iv));

			byte[] outputBytes = cipher.doFinal(inputBytes);
			String decodeStr = new String(outputBytes);
			// Uses the text between the first '[' and the first ']'. The isEmpty check matters
			// because "".split(",") yields one empty string, which Byte.decode would reject; "[]"
			// therefore gives an empty array.
			String substring = decodeStr.substring(decodeStr.indexOf("[")+1, decodeStr.indexOf("]"));
			String[] byteStrings = new String[0];
			if (!substring.isEmpty()) {
				byteStrings = substring.split(",");
			}
			byte[] encodedBytes = new byte[byteStrings.length];
			for (int i = 0; i < byteStrings.length; i++) {
				// Byte.decode accepts decimal, 0x or # hex and leading-zero octal within
				// -128..127, but not spaces, so "[1,-2,0x10]" becomes {1, -2, 16} while "[1, 2]"
				// throws NumberFormatException.
				encodedBytes[i] = Byte.decode(byteStrings[i]);
			}
			Log.i("decodeStr", Arrays.toString(encodedBytes));
			return encodedBytes;
		} catch (NoSuchPaddingException | NoSuchAlgorithmException
				| InvalidKeyException | BadPaddingException
				| IllegalBlockSizeException | IOException ex) {
			// Only the listed checked crypto and IO exceptions are wrapped; errors from parsing
			// the plaintext propagate unchanged.
			throw new Exception("Error encrypting/decrypting file", ex);
		}
	}
	private static String deCryptJson(int cipherMode, String key, File inputFile, File outputFile, boolean isWeb)
			throws Exception {
		try {

			FileInputStream fis = new FileInputStream(inputFile);
			byte[] inputBytes = new byte[(int)inputFile.length()-16];
			byte[] iv = new byte[16];
			fis.read(iv);
			fis.read(inputBytes);
			fis.close();



			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			Key secretKey = new SecretKeySpec(key.getBytes(), ALGORITHM);
			cipher.init(cipherMode,secretKey,new IvParameterSpec(iv));

			byte[] outputBytes = cipher.doFinal(inputBytes);
			return new String(outputBytes);
		} catch (NoSuchPaddingException | NoSuchAlgorithmException
				| InvalidKeyException | BadPaddingException
				| IllegalBlockSizeException | IOException ex) {
			throw new Exception("Error encrypting/decrypting file", ex);
		}
	}
}
