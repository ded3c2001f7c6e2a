// Stand-in for the platform's base exception: unchecked, its message is the error code's message formatted with the args.
package kd.bos.exception;

import java.util.Arrays;
import java.util.IllegalFormatException;

public class KDException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public KDException(ErrorCode code, Object... args) {
		this(null, code, args);
	}

	public KDException(Throwable cause, ErrorCode code, Object... args) {
		super(format(code, args), cause);
	}

	private static String format(ErrorCode code, Object[] args) {
		String message = code == null ? null : code.getMessage();
		if (message == null || args == null || args.length == 0) {
			return message;
		}
		try {
			return String.format(message, args);
		} catch (IllegalFormatException e) {
			return message + " " + Arrays.toString(args);
		}
	}
}
