package com.cc.ccdtdiagapp.utilities.parser;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.cc.ccdtdiagapp.utilities.others.AppUtility;
import com.cc.ccdtdiagapp.utilities.others.PrefManager;

import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.text.ParseException;

public class Converter {

    /**
     * Each pair of hex characters becomes one byte, and a trailing odd character is ignored.
     * "0AFF" gives {10, -1}.
     */
    public static byte[] HexToByte(String Value) {
        byte[] Size = new byte[Value.length() / 2];
        for (int i = 0; i < Size.length; i++) {
            int index = i * 2;
            String MsbData = Value.substring(index, index + 2);
            Size[i] = (byte) Integer.parseInt(MsbData, 16);
        }
        return Size;
    }

    public static Byte[] HexToByteObject(String Value) {
        Byte[] Size = new Byte[Value.length() / 2];
        for (int i = 0; i < Size.length; i++) {
            int index = i * 2;
            String MsbData = Value.substring(index, index + 2);
            Size[i] = (byte) Integer.parseInt(MsbData, 16);
        }
        return Size;
    }

    /**
     * Big-endian, with P24 as the most significant byte. Values of 2^31 or more come out negative.
     */
    public static int ToUInt32(byte P24, byte P25, byte P26, byte P27) {
        ByteBuffer byteBuffer = ByteBuffer.wrap(new byte[]{P24, P25, P26, P27});
        return byteBuffer.getInt();
    }

    public static String ToString(byte[] input) {
        ByteBuffer bb = ByteBuffer.wrap(input);
        // Decodes with the platform default charset.
        String str = new String(bb.array());
        return str;
    }

    /**
     * Little-endian, with P24 as the least significant byte. The sign is kept when the result is
     * widened to long.
     */
    public static long ToInt32(byte P24, byte P25, byte P26, byte P27) {
        ByteBuffer byteBuffer = ByteBuffer.wrap(new byte[]{P27, P26, P25, P24});
        return (long) byteBuffer.getInt();
    }

    /**
     * Big-endian, and the short cast restores the sign: 0xFF, 0xFE gives -2.
     */
    public static int ToSInt16(byte P24, byte P25) {
        int dataSize = 2;
        byte[] data = new byte[]{P24, P25};
        StringBuffer data_String = new StringBuffer(dataSize * 2);
        String trim = "";
        for (int i = 0; i < dataSize; i++) {
            int v = data[i] & 255;
            if (v < 16) {
                data_String.append('0');
            }
            data_String.append(Integer.toHexString(v));
            trim = data_String.toString();
        }
        return Integer.valueOf((short) Integer.parseInt(trim, 16));
    }

    /**
     * Little-endian. data[3] is left unmasked, so it carries the sign.
     */
    public static int ToSInt32(byte P24, byte P25, byte P26, byte P27) {
        byte[] data = new byte[]{P27, P26, P25, P24};

        return (data[3] << 24)
                | ((data[2] & 0xff) << 16)
                | ((data[1] & 0xff) << 8)
                | ((data[0] & 0xff) << 0);
    }

    /**
     * Little-endian IEEE 754 float.
     */
    public static float ToFloat(byte P24, byte P25, byte P26, byte P27) {
        ByteBuffer byteBuffer = ByteBuffer.wrap(new byte[]{P27, P26, P25, P24});
        return byteBuffer.getFloat();
    }

    /**
     * Appends the unit, converting when the stored preference differs. An empty preference shows
     * the value as given. NumberFormatException from a non-numeric value is not caught.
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
                if (!UItemp.isEmpty()) {
                    UItemp = UItemp.trim();
                    if (UItemp.equalsIgnoreCase(Units)) {
                        return Units.equalsIgnoreCase("Deg F") ? val + " \u00B0F" : Units.equalsIgnoreCase("Deg C") ? val + " \u00B0C" : val + " " + Units;
                    } else {
                        if (UItemp.equalsIgnoreCase("Deg F") && Units.equalsIgnoreCase("Deg C")) {
                            double CelsiusTOFahrenheit = AppUtility.CelsiusToFahrenheit(Double.valueOf(val));
                            int power = 2;
                            String formatted;
                            try {
                                double d = CelsiusTOFahrenheit;
                                // Rounds to two decimals: 25 °C gives 77.00 °F.
                                long factor = (long) Math.pow((double) 10, (double) power);
                                d *= (double) factor;
                                long tmp = Math.round(d);
                                formatted = String.format("%.2f", ((double) tmp) / ((double) factor));
                            } catch (Exception e) {
                                e.printStackTrace();
                                formatted = "";
                            }
                            return formatted + " \u00B0F";
                        } else if (UItemp.equalsIgnoreCase("Deg C") && Units.equalsIgnoreCase("Deg F")) {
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
                        // At most one decimal, so 60 mph gives about 96.6.
                        String formatted = new DecimalFormat("##.#").format(AppUtility.mphTOkmph(Double.valueOf(val)));
                        UpdatedValue = formatted + " " + "Kmph";
                    } else if (UIdist.equalsIgnoreCase("Km") && Units.equalsIgnoreCase("Miles")) {
                        // Distance uses the same conversion factor as speed.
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

    public static long ToUInt64(byte P24, byte P25, byte P26, byte P27, byte P28, byte P29, byte P30, byte P31) {
        ByteBuffer byteBuffer = ByteBuffer.wrap(new byte[]{P24, P25, P26, P27, P28, P29, P30, P31});
        return byteBuffer.getLong();
    }

    /**
     * Sign-extends, so 0xFF gives -1, while ToUInt8 gives 255.
     */
    public static int ToInt8(byte P24) {
        return P24;
    }

    /**
     * Little-endian and never negative: 0x34, 0x12 gives 4660.
     */
    public static int ToInt16(byte P24, byte P25) {
        return (((P24 & 0xFF) << 0) |
                ((P25 & 0xFF) << 8));

    }

    /**
     * Big-endian, with a range of 0 to 65535.
     */
    public static int ToUInt16(byte P24, byte P25) {
        return ((((P24 & 0xFF) << 8) | (P25 & 0xFF)) & 0xFFFF);
    }

    public static int ToUInt8(byte P24) {
        return P24 & 255;
    }


    /**
     * Writes the low four bytes, least significant first. Higher bits are dropped.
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
     * Little-endian, least significant byte first.
     */
    public static byte[] uint16ToByte(short i) {

        byte[] result = new byte[2];

        result[0] = (byte) (i);

        result[1] = (byte) (i >> 8);

        return result;

    }

    public static byte[] uint32ToByte(int l) {

        byte[] result = new byte[4];

        result[0] = (byte) (l);

        result[1] = (byte) (l >> 8);

        result[2] = (byte) (l >> 16);

        result[3] = (byte) (l >> 24);

        return result;
    }
}
