// Stand-in for the maker's library kd.scm.common.util.ValidateMatchUtil: e-mail and telephone number patterns.
package kd.scm.common.util;

import java.util.regex.Pattern;

public class ValidateMatchUtil {

    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");
    /** A fixed-line number: optional area code (0 and 2-3 digits, optional "-"), 7-8 digits, optional "-" extension. */
    private static final Pattern TEL = Pattern.compile("^(0\\d{2,3}-?)?[1-9]\\d{6,7}(-\\d{1,6})?$");

    public static boolean isEmail(String value) {
        return value != null && EMAIL.matcher(value.trim()).matches();
    }

    public static boolean isTel(String value) {
        return value != null && TEL.matcher(value.trim()).matches();
    }
}
