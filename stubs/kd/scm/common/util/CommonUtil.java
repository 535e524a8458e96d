// Stand-in for the maker's library kd.scm.common.util.CommonUtil: checks an operation result and turns a failure into a business error.
package kd.scm.common.util;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;

public class CommonUtil {

    /** Throws a KDBizException with the result's error details (or its message) when the operation did not succeed. */
    public static void check(OperationResult result) {
        if (result == null || result.isSuccess()) {
            return;
        }
        String details = ExceptionUtil.getErrorInfoDetails(result.getAllErrorOrValidateInfo());
        if (StringUtils.isBlank(details)) {
            details = result.getMessage();
        }
        throw new KDBizException(details);
    }
}
