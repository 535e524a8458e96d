// Stand-in for the host platform's kd.bos.dataentity.utils.StringUtils: null-safe string checks.
package kd.bos.dataentity.utils;

import java.util.regex.Pattern;

public class StringUtils {

    /** A mainland mobile number, or a fixed line with optional area code and extension. */
    private static final Pattern PHONE = Pattern.compile("^(1[3-9]\\d{9}|(0\\d{2,3}-?)?\\d{7,8}(-\\d{1,6})?)$");

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    public static boolean isBlank(String value) {
        return value == null || value.trim().length() == 0;
    }

    public static boolean isNotBlank(String value) {
        return !isBlank(value);
    }

    public static boolean isPhoneNumberValid(String value) {
        return value != null && PHONE.matcher(value.trim()).matches();
    }
}
