// Stand-in for the maker's library kd.scm.common.util.ExceptionUtil: error texts of operation results and exceptions.
package kd.scm.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import kd.bos.entity.operate.result.IOperateInfo;

public class ExceptionUtil {

    /** The messages of the infos, one per line, in order; "" for none. */
    public static String getErrorInfoDetails(List<IOperateInfo> infos) {
        StringBuilder details = new StringBuilder();
        if (infos == null) {
            return "";
        }
        for (IOperateInfo info : infos) {
            if (info == null || info.getMessage() == null) {
                continue;
            }
            if (details.length() > 0) {
                details.append('\n');
            }
            details.append(info.getMessage());
        }
        return details.toString();
    }

    /** The printed stack trace of the exception. */
    public static String getStackTrace(Exception e) {
        StringWriter text = new StringWriter();
        e.printStackTrace(new PrintWriter(text));
        return text.toString();
    }
}
