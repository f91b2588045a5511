/*
 * Computes a CRC-16 with polynomial 0x1021, start value 0 and no final XOR, appends it low byte
 * first, and validates data ending in such a CRC, so CRCValidation accepts what CalcCRC writes.
 */
package com.cc.ccdtdiagapp.utilities.others;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class CRC {

    /**
     * Returns a new array two bytes longer; for "123456789" the CRC is 0x31C3, so 0xC3 and then
     * 0x31 are appended.
     */
    public static byte[] CalcCRC(byte[] dataToCalcCRC) {
        int crc = GenCRC16(dataToCalcCRC);
        byte bLowBytevalue = ((byte) (crc & 0x00FF));
        bLowBytevalue = (byte) (bLowBytevalue & 0xff);
        byte bHighByteValue = ((byte) (crc >> 8));
        bHighByteValue = (byte) (bHighByteValue & 0xff);

        ByteBuffer b = ByteBuffer.allocate((dataToCalcCRC.length + 2));
        for (int i = 0; i < dataToCalcCRC.length; i++) {
            b.put(dataToCalcCRC[i]);
        }
        b.put(bLowBytevalue);
        b.put(bHighByteValue);
        return b.array();
    }

    public static int GenCRC16(byte[] paData) {
        int data;
        short crc16 = 0;
        for (int i = 0; i < paData.length; i++) {
            // The compound ^= narrows back to short and drops the sign-extended bits of a negative
            // byte: 0x80 becomes 0xFFFF8000 after the shift, then 0x8000.
            crc16 ^=  paData[i] << 8;
            for (int idx = 0; idx < 8; ++idx) {
                data = (short) (crc16 & 0x8000);
                if (data != 0) {
                    crc16 = (short) ((crc16 << 1) ^ 0x1021);
                } else {
                    crc16 = (short) (crc16 << 1);
                }
            }
        }
        // Maps the signed short onto 0 to 65535, so a short of -1 becomes 65535.
        return (0xFFFF & crc16);
    }

    /**
     * A null array or one shorter than two bytes throws inside the try, and the method returns
     * false.
     */
    public static boolean CRCValidation(byte[] dataToValidate) {
        byte[] receivedCRC;
        byte[] calculatedCRC;
        boolean isValidCRC = false;
        try {
            receivedCRC = Arrays.copyOfRange(dataToValidate, (dataToValidate.length - 2), dataToValidate.length);
            byte[] arrayToCalcCRC = Arrays.copyOfRange(dataToValidate, 0, (dataToValidate.length - 2));
            calculatedCRC = CalcCRC(arrayToCalcCRC);
            calculatedCRC = Arrays.copyOfRange(calculatedCRC, (calculatedCRC.length - 2), calculatedCRC.length);
            isValidCRC = Arrays.equals(receivedCRC, calculatedCRC);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isValidCRC;
    }

    public static byte[] calcCRCWithOutAll(byte[] imageAll) {
        return AppUtility.IntegerToTwobyteArray(GenCRC16(imageAll)).array();
    }
}
