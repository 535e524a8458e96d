// Stand-in for the host platform's kd.bos.exception.KDException: an unchecked error carrying an ErrorCode.
package kd.bos.exception;

import kd.bos.dataentity.resource.ResManager;

public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDException(ErrorCode errorCode, Object... args) {
        super(ResManager.loadKDString(errorCode.getMessage(), errorCode.getCode(), null, args));
    }

    protected KDException(String message) {
        super(message);
    }
}
