// Stand-in for the platform's error raised when archived (read-only) data would be changed.
package kd.bos.db.archive;

public class UnmodifiableArchiveDataException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public UnmodifiableArchiveDataException(String message) {
		super(message);
	}
}
