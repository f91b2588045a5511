package com.cc.ccdtdiagapp.utilities.upgrade;

import com.cc.ccdtdiagapp.CCDTDiagApp;

import java.io.File;

/**
 * Gives the plain S-record text of an encrypted .mot firmware file. The file is decrypted by
 * CryptoUtils (16-byte IV, then AES/CBC ciphertext) with the same key string the upgrade service
 * passes for the .json and .hex images.
 */
public final class CryptoGraphy {

    /**
     * fileName is relative to filesDir, e.g. "/bin/download/vcm1.mot". As for the other encrypted
     * images, the output file named is the sibling with "test" appended. Any decryption failure is
     * thrown to the caller.
     */
    public static String Decrypt(String fileName) throws Exception {
        File encryptFile = new File(CCDTDiagApp.getAppContext().getFilesDir(), fileName);
        File decryptFile = new File(CCDTDiagApp.getAppContext().getFilesDir(), fileName + "test");
        return CryptoUtils.deCryptJson("FILE_DECRYPTION_KEY_PLACEHOLDER", encryptFile, decryptFile);
    }
}
