/*
 * Holds a dotted numeric version and orders versions part by part as integers, reading missing
 * trailing parts as zero, so equals and hashCode follow compareTo. The static helpers touch no
 * instance state: they turn raw numeric field text into display strings, either by splitting a
 * decimal integer into byte fields joined by dots or by splitting a decimal number into digit
 * groups.
 */
package com.cc.ccdtdiagapp.utilities.others;

public class Version {
    /**
     * Set only by the constructor after the format check, so get never returns null and every
     * dot-separated part is a digit run.
     */
    private String version;

    public final String get() {
        return this.version;
    }

    public Version(String version) {
        if (version == null) {
            throw new IllegalArgumentException("Version can not be null");
        } else if (version.matches("[0-9]+(\\.[0-9]+)*")) {
            this.version = version;
        } else {
            throw new IllegalArgumentException("Invalid version format");
        }
    }

    public int compareTo(Version that) {
        if (that == null) {
            return 1;
        }
        String[] thisParts = get().split("\\.");
        String[] thatParts = that.get().split("\\.");
        int length = Math.max(thisParts.length, thatParts.length);
        for (int i = 0; i < length; i++) {
            int thisPart = i < thisParts.length ? Integer.parseInt(thisParts[i]) : 0;
            int thatPart = i < thatParts.length ? Integer.parseInt(thatParts[i]) : 0;
            if (thisPart < thatPart) {
                return -1;
            }
            if (thisPart > thatPart) {
                return 1;
            }
        }
        return 0;
    }

    @Override
    public boolean equals(Object that) {
        if (this == that) {
            return true;
        }
        if (that == null) {
            return false;
        }
        // Needs an exact class match, so an instance of a subclass never equals a Version.
        if (getClass() != that.getClass()) {
            return false;
        }
        return compareTo((Version) that) == 0;
    }

    @Override
    public int hashCode() {
        // Parts are hashed as numbers without the trailing zero parts, so equal versions hash alike.
        int hash = 0;
        for (String part : get().replaceAll("(\\.0+)+$", "").split("\\.")) {
            hash = 31 * hash + Integer.parseInt(part);
        }
        return hash;
    }

    /**
     * Major comes from the top byte, minor from the third and patch from the low byte, and the
     * second byte is skipped: 16909060 (0x01020304) gives "1.2.4". Text that does not parse prints
     * a stack trace and yields "0.0.0".
     */
    public static String extractBmsVersion(String value) {
        int major = 0;
        int minor = 0;
        int patch = 0;
        try {
            int number = Integer.parseInt(value);
            minor = (16711680 & number) >> 16;
            major = (number & -16777216) >> 24;
            patch = number & 255;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return major + "." + minor + "." + patch;
    }

    /**
     * Drops the top byte and prints the lower three, so 16909060 gives "2.3.4"; text that does not
     * parse throws.
     */
    public static String extractVcmVersion(String value) {
        int number = Integer.parseInt(value);
        return ((16711680 & number) >> 16) + "." + ((65280 & number) >> 8) + "." + (number & 255);
    }

    /**
     * Keeps the last five digits of the integer part: "1000042" gives 42.0, cut to "42", or
     * "00042" when padding is requested.
     */
    public static String VcmPartNo(String value, boolean isplaceReq) {
        String m = (Double.parseDouble(value) % 100000.0d) + "";
        if (m.contains(".")) {
            m = m.substring(0, m.indexOf("."));
        }
        if (isplaceReq && m.length() < 5) {
            return String.format("%05d", new Object[]{Integer.valueOf(Integer.parseInt(m))});
        }
        return m;
    }

    /**
     * "10042" splits into 1 and 42 and prints as "0001-0042".
     */
    public static String McuDeviceName(String value) {
        double decimalValue = Double.parseDouble(value);
        String major = (long) (decimalValue / 10000.0d) + "";
        if (major.contains(".")) {
            major = major.substring(0, major.indexOf("."));
        }
        if (major.length() < 4) {
            major = String.format("%04d", new Object[]{Integer.valueOf(Integer.parseInt(major))});
        }
        String minor = (decimalValue % 10000.0d) + "";
        if (minor.contains(".")) {
            minor = minor.substring(0, minor.indexOf("."));
        }
        if (minor.length() < 4) {
            minor = String.format("%04d", new Object[]{Integer.valueOf(Integer.parseInt(minor))});
        }
        return major + "-" + minor;
    }

    /**
     * A null argument becomes the text "null" in the concatenation.
     */
    public static String McuSerial(String p1, String p2, String p3) {
        String result;
        try {
            result = p1 + p2 + "." + p3;
        } catch (Exception e) {
            e.printStackTrace();
            result = "";
        }
        return result;
    }

    public static String McuVersionOs(String value) {
        int number = Integer.parseInt(value);
        return ((-16777216 & number) >> 24) + "" + "." + ((16711680 & number) >> 16) + "" + "." + ((65280 & number) >> 8) + "" + "." + ((number & 255) + "");
    }

    /**
     * Keeps the low 16 bits as one patch number: 16909060 gives "1.2.772".
     */
    public static String extractMcuVersion(String value) {
        String minor = "";
        String patch = "";
        String major = "";
        try {
            int number = Integer.parseInt(value);
            major = ((-16777216 & number) >> 24) + "" + "";
            minor = ((16711680 & number) >> 16) + "" + "";
            patch = (number & 65535) + "" + "";
        } catch (Exception e) {
            e.printStackTrace();
            // As for a missing value, the caller gets an empty version.
            return "";
        }
        return major + "." + minor + "." + patch;
    }

    /**
     * Zero has no digits here and yields 0; a negative number is counted without its sign, so -120
     * yields 3.
     */
    public static int NoCount(int Num) {
        int Count = 0;
        while (Num != 0) {
            Num /= 10;
            Count++;
        }
        return Count;
    }
}
