package com.cc.ccdtdiagapp.utilities.versionchecker;

import java.util.ArrayList;
import java.util.List;

public class VersionChecker {
    /*This method will compare the version Name of current App version & PlayStore Version and return*/
    public static boolean versionCompareTo(String first_str, String second_str) {
        if (first_str == null) {
            return false; // if 1st variable is null then return false
        }
        //Convert the String to lower and then Replace any alphabets and hyphens with empty char (so "2.0.1a" and "2.0.1-a" become "2.0.1") and check
        int checkLatestGreaterOrNot = checkLatestGreaterOrNot(first_str.toLowerCase().replaceAll("[(a-z)-]", ""), second_str.toLowerCase().replaceAll("[(a-z)-]", ""));
        if (checkLatestGreaterOrNot == 1) {
            return true; //here 1st string is greater than 2nd. Ex:(1.1 is greater than 1.0.0)
        } else if (checkLatestGreaterOrNot == -1) {
            return false;
        } else if (checkLatestGreaterOrNot == 0) {
            String pattern = "[^A-Za-z]+";//Extract only alphabets and return.  Ex: from "2.2b1" the method will return "b"
            String extractFirst = first_str.replaceAll(pattern, "");
            String extractSecond = second_str.replaceAll(pattern, "");
            // When neither version has letters this also returns false, so equal versions are
            // never reported as newer.
            if (extractFirst.length() == 0) {
                return false; // here 1st String will be having "2.0" and 2nd will be "2.0.0b". so 2nd is greater than 1st
            } else if (extractSecond.length() == 0) {
                return true; // here 1st String will be having "2.0b" and 2nd will be "2.0.0". so 1st is greater than 2nd
            } else if (extractFirst.toLowerCase().charAt(0) > extractSecond.toLowerCase().charAt(0)) {/*both strings have alphabets, so compare their first letters. */
                return true; //here 1st string is bigger. Ex: 2.0b & 2.0a
            } else {
                return false; // here 1st string is not bigger. Ex: 2.0a & 2.0b
            }
        } else {
            return false;
        }
    }

    /**
     * Missing segments count as 0, so "1.0" and "1.0.0" compare equal. split drops trailing empty
     * parts, but an empty segment such as in "2..1" throws NumberFormatException.
     */
    private static int checkLatestGreaterOrNot(String str1, String str2) {
        String[] split1 = str1.split("\\.");
        String[] split2 = str2.split("\\.");
        List<Integer> num1 = new ArrayList<>();
        List<Integer> num2 = new ArrayList<>();
        for (String value : split1) {
            num1.add(Integer.parseInt(value));
        }
        for (String s : split2) {
            num2.add(Integer.parseInt(s));
        }
        int maxLength = Math.max(num1.size(), num2.size());
        for (int i = 0; i < maxLength; i++) {
            int val1 = (i < num1.size()) ? num1.get(i) : 0;  // Use 0 for shorter list
            int val2 = (i < num2.size()) ? num2.get(i) : 0;  // Use 0 for shorter list
            if (val1 > val2) {
                return 1;  // str1 is greater
            } else if (val1 < val2) {
                return -1;  // str2 is greater
            }
        }
        return 0;  // They are equal
    }

    /**
     * Returns true when versionNumber is at least 3.1.0. It needs at least three numeric parts, or
     * indexing throws.
     */
    public static boolean vcmVersionCheck(String versionNumber) {
        boolean versionCheck = false;
        if (versionNumber != null && !versionNumber.isEmpty() && versionNumber.contains(".")) {
            String[] split = versionNumber.split("\\.");
            String[] split1 = "3.1.0".split("\\.");
            // For example, 3.1.0 gives 3001000 and 2.12.0 gives 2012000. The ordering holds while
            // the middle and last parts stay below 1000.
            int first = Integer.parseInt(split[0]) * 1000000 + Integer.parseInt(split[1]) * 1000 + Integer.parseInt(split[2]);
            int second = Integer.parseInt(split1[0]) * 1000000 + Integer.parseInt(split1[1]) * 1000 + Integer.parseInt(split1[2]);
            if (first >= second) {
                versionCheck = true;
            }
        }
        return versionCheck;
    }

}
