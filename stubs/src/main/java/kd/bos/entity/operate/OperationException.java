// Stand-in for the platform's operation failure: a bill's error inside the transaction, which rolls it back.
package kd.bos.entity.operate;

public class OperationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final Object pkValue;
	private final String title;

	public OperationException(Object pkValue, String title, String message) {
		super(message);
		this.pkValue = pkValue;
		this.title = title;
	}

	public Object getPkValue() {
		return pkValue;
	}

	public String getTitle() {
		return title;
	}
}
