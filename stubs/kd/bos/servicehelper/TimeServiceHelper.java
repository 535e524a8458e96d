// Stand-in for the host platform's kd.bos.servicehelper.TimeServiceHelper: the server's time.
package kd.bos.servicehelper;

import java.util.Date;

public class TimeServiceHelper {

    public static Date now() {
        return new Date();
    }
}
