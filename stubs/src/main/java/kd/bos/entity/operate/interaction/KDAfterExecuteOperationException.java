// Stand-in for the platform's wrapper of a failure raised after an operation's transaction.
package kd.bos.entity.operate.interaction;

import kd.bos.exception.ErrorCode;

public class KDAfterExecuteOperationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final ErrorCode errorCode;

	/** A blank message takes the cause's message. */
	public KDAfterExecuteOperationException(ErrorCode errorCode, String message, Throwable cause) {
		super(message == null || message.isEmpty() ? (cause == null ? null : cause.getMessage()) : message, cause);
		this.errorCode = errorCode;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}
}
