// Stand-in for the platform's error codes: the ones this service throws with.
package kd.bos.exception;

public class BosErrorCode {

	/** Arguments: the message. */
	public static final ErrorCode operationFailed = new ErrorCode("bos.operationFailed", "%s");

	/** Arguments: the variable's name and the message. */
	public static final ErrorCode variableNotValid = new ErrorCode("bos.variableNotValid", "%s: %s");

	private BosErrorCode() {
	}
}
