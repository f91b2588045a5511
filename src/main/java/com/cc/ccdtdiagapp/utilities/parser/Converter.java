/*
 * Converts between hex text, byte arrays and numbers, and formats a measured value in the unit the
 * user prefers. Byte order differs by method: ToUInt16, ToSInt16, ToUInt32, ToSInt32 and ToUInt64
 * treat the first argument as most significant, while ToInt16, ToInt32 and ToFloat treat it as
 * least significant. The writers longToByte, uint16ToByte and uint32ToByte emit the low byte
 * first. UnitConverter reads the temperature and distance preferences through PrefManager each
 * time it is called.
 */
package com.cc.ccdtdiagapp.utilities.parser;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.cc.ccdtdiagapp.utilities.others.AppUtility;
import com.cc.ccdtdiagapp.utilities.others.PrefManager;

import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.text.ParseException;

public class Converter {

    /**
     * Each pair of hex digits becomes one byte, so "FF" gives -1. An odd trailing digit is
     * dropped, and a non-hex pair throws NumberFormatException.
     */
    public static byte[] HexToByte(String Value) {
        byte[] Bytes = new byte[Value.length() / 2];
        for (int i = 0; i < Bytes.length; i++) {
            int index = i * 2;
            String HexPair = Value.substring(index, index + 2);
            Bytes[i] = (byte) Integer.parseInt(HexPair, 16);
        }
        return Bytes;
    }

    public static Byte[] HexToByteObject(String Value) {
        Byte[] Bytes = new Byte[Value.length() / 2];
        for (int i = 0; i < Bytes.length; i++) {
            int index = i * 2;
            String HexPair = Value.substring(index, index + 2);
            Bytes[i] = (byte) Integer.parseInt(HexPair, 16);
        }
        return Bytes;
    }

    /**
     * Big-endian, with b0 as the most significant byte. Values of 2^31 or more come out negative.
     */
    public static int ToUInt32(byte b0, byte b1, byte b2, byte b3) {
        ByteBuffer byteBuffer = ByteBuffer.wrap(new byte[]{b0, b1, b2, b3});
        return byteBuffer.getInt();
    }

    /**
     * Decodes the bytes with the platform default charset.
     */
    public static String ToString(byte[] input) {
        ByteBuffer bb = ByteBuffer.wrap(input);
        return new String(bb.array());
    }

    /**
     * Little-endian, with b0 as the least significant byte. The sign is kept when the result is
     * widened to long.
     */
    public static long ToInt32(byte b0, byte b1, byte b2, byte b3) {
        ByteBuffer byteBuffer = ByteBuffer.wrap(new byte[]{b3, b2, b1, b0});
        return byteBuffer.getInt();
    }

    /**
     * Builds four hex digits with b0 first, parses them, then narrows to short for the sign, so
     * 0xFF, 0xFE gives "fffe", then 65534, then -2.
     */
    public static int ToSInt16(byte b0, byte b1) {
        int dataSize = 2;
        byte[] data = new byte[]{b0, b1};
        StringBuffer data_String = new StringBuffer(dataSize * 2);
        String hexString = "";
        for (int i = 0; i < dataSize; i++) {
            int v = data[i] & 255;
            // Pads each byte to two hex digits; without it, 0x01, 0x02 would read as "12" instead
            // of "0102" (258).
            if (v < 16) {
                data_String.append('0');
            }
            data_String.append(Integer.toHexString(v));
            hexString = data_String.toString();
        }
        return Integer.valueOf((short) Integer.parseInt(hexString, 16));
    }

    /**
     * The array is reversed and then read from its end, so b0 ends up most significant: 0x01,
     * 0x02, 0x03, 0x04 gives 16909060, the same as ToUInt32.
     */
    public static int ToSInt32(byte b0, byte b1, byte b2, byte b3) {
        byte[] data = new byte[]{b3, b2, b1, b0};

        // The top byte needs no mask because its sign-extension bits are shifted past bit 31.
        return (data[3] << 24)
                | ((data[2] & 0xff) << 16)
                | ((data[1] & 0xff) << 8)
                | ((data[0] & 0xff) << 0);
    }

    /**
     * Reads an IEEE 754 single with b3 as the most significant byte, so 0x00, 0x00, 0x80, 0x3F
     * gives 1.0f.
     */
    public static float ToFloat(byte b0, byte b1, byte b2, byte b3) {
        ByteBuffer byteBuffer = ByteBuffer.wrap(new byte[]{b3, b2, b1, b0});
        return byteBuffer.getFloat();
    }

    /**
     * Ms values go to a time format and Days values to a day count. Temperatures and Mph or Miles
     * follow the stored preference, and any other unit is appended as given. A ParseException
     * yields "", while a val that is not numeric throws NumberFormatException to the caller.
     */
    public static String UnitConverter(String Units, String val) {
        String UpdatedValue = "";
        try {
            if (Units.equalsIgnoreCase("Ms")) {
                UpdatedValue = AppUtility.formatHHMMSS(Long.parseLong(val));
            } else if (Units.equalsIgnoreCase("Days")) {
                UpdatedValue = AppUtility.msToCalendarDays(Integer.parseInt(val));
            } else if (Units.equalsIgnoreCase("Deg F") || Units.equalsIgnoreCase("Deg C")) {

                String UItemp = PrefManager.getPrefManager(CCDTDiagApp.getAppContext()).getTempUnit();
                // With no stored preference the value keeps its own unit.
                if (!UItemp.isEmpty()) {
                    UItemp = UItemp.trim();
                    if (UItemp.equalsIgnoreCase(Units)) {
                        return Units.equalsIgnoreCase("Deg F") ? val + " \u00B0F" : Units.equalsIgnoreCase("Deg C") ? val + " \u00B0C" : val + " " + Units;
                    } else {
                        // A preference that is neither the reading's unit nor the other degree
                        // unit sets nothing, so "" is returned.
                        if (UItemp.equalsIgnoreCase("Deg F") && Units.equalsIgnoreCase("Deg C")) {
                            double CelsiusTOFahrenheit = AppUtility.CelsiusToFahrenheit(Double.valueOf(val));
                            int power = 2;
                            String formatted;
                            try {
                                // Rounds to two places by scaling by 100, rounding and dividing
                                // back, so 98.604 becomes 9860 and prints "98.60 °F". The decimal
                                // separator follows the default locale.
                                double d = CelsiusTOFahrenheit;
                                long factor = (long) Math.pow(10, power);
                                d *= factor;
                                long tmp = Math.round(d);
                                formatted = String.format("%.2f", (double) tmp / factor);
                            } catch (Exception e) {
                                e.printStackTrace();
                                formatted = "";
                            }
                            return formatted + " \u00B0F";
                        } else if (UItemp.equalsIgnoreCase("Deg C") && Units.equalsIgnoreCase("Deg F")) {
                            // This branch appends the Celsius result without rounding.
                            UpdatedValue = AppUtility.FahrenheitToCelsius(Double.valueOf(val)) + " \u00B0C";
                        }

                    }


                } else {

                    UpdatedValue = Units.equalsIgnoreCase("Deg F") ? val + " \u00B0F" : Units.equalsIgnoreCase("Deg C") ? val + " \u00B0C" : val + " " + Units;
                }
            } else if (Units.equalsIgnoreCase("Mph") || Units.equalsIgnoreCase("Miles")) {
                String UIdist = PrefManager.getPrefManager(CCDTDiagApp.getAppContext()).getDistanceUnit();


                if (!UIdist.isEmpty()) {

                    UIdist = UIdist.trim();

                    if (UIdist.equalsIgnoreCase(Units))
                        UpdatedValue = val + " " + Units;
                    else if (UIdist.equalsIgnoreCase("Km") && Units.equalsIgnoreCase("Mph")) {
                        // "##.#" keeps at most one decimal place.
                        String formatted = new DecimalFormat("##.#").format(AppUtility.mphTOkmph(Double.valueOf(val)));
                        UpdatedValue = formatted + " " + "Kmph";
                    } else if (UIdist.equalsIgnoreCase("Km") && Units.equalsIgnoreCase("Miles")) {
                        // Miles use the same mph-to-km/h helper but are labelled Km.
                        String formatted = new DecimalFormat("##.#").format(AppUtility.mphTOkmph(Double.valueOf(val)));
                        UpdatedValue = formatted + " " + "Km";
                    } else
                        UpdatedValue = val + " " + Units;
                } else
                    UpdatedValue = val + " " + Units;
            } else {
                UpdatedValue = val + " " + Units;
            }
        } catch (ParseException e2) {
            e2.printStackTrace();
        }
        return UpdatedValue;
    }

    /**
     * Big-endian read; values of 2^63 or more come out negative.
     */
    public static long ToUInt64(byte b0, byte b1, byte b2, byte b3, byte b4, byte b5, byte b6, byte b7) {
        ByteBuffer byteBuffer = ByteBuffer.wrap(new byte[]{b0, b1, b2, b3, b4, b5, b6, b7});
        return byteBuffer.getLong();
    }

    /**
     * Sign-extends, so 0xFF gives -1, while ToUInt8 gives 255.
     */
    public static int ToInt8(byte b0) {
        return b0;
    }

    /**
     * Little-endian, with b1 high and no sign applied, so 0xFE, 0xFF gives 65534.
     */
    public static int ToInt16(byte b0, byte b1) {
        return (((b0 & 0xFF) << 0) |
                ((b1 & 0xFF) << 8));

    }

    /**
     * Big-endian, with b0 high, giving a result from 0 to 65535.
     */
    public static int ToUInt16(byte b0, byte b1) {
        return ((((b0 & 0xFF) << 8) | (b1 & 0xFF)) & 0xFFFF);
    }

    public static int ToUInt8(byte b0) {
        return b0 & 255;
    }


    /**
     * Writes only the low 32 bits, low byte first; higher bits are lost, so 0x100000001L gives {1,
     * 0, 0, 0}.
     */
    public static byte[] longToByte(long l) {

        byte[] result = new byte[4];

        result[0] = (byte) (l);

        result[1] = (byte) (l >> 8);

        result[2] = (byte) (l >> 16);

        result[3] = (byte) (l >> 24);

        return result;
    }

    /**
     * Low byte first, so 0x1234 gives {0x34, 0x12}.
     */
    public static byte[] uint16ToByte(short i) {

        byte[] result = new byte[2];

        result[0] = (byte) (i);

        result[1] = (byte) (i >> 8);

        return result;

    }

    /**
     * Same layout as longToByte, low byte first.
     */
    public static byte[] uint32ToByte(int l) {

        byte[] result = new byte[4];

        result[0] = (byte) (l);

        result[1] = (byte) (l >> 8);

        result[2] = (byte) (l >> 16);

        result[3] = (byte) (l >> 24);

        return result;
    }
}
