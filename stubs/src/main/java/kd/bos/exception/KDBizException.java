// Stand-in for the platform's business exception: unchecked, carries a user-facing message.
package kd.bos.exception;

public class KDBizException extends KDException {

	private static final long serialVersionUID = 1L;

	public KDBizException(String message) {
		super(new ErrorCode("bos.bizException", message));
	}

	public KDBizException(ErrorCode code, Object... args) {
		super(code, args);
	}
}
