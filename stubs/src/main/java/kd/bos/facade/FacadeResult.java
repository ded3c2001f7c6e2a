// Stand-in for the platform's facade result: success flag and code (3 goes on to the next facade, 6 ends the operation).
package kd.bos.facade;

public class FacadeResult {

	private final boolean success;
	private final int code;

	public FacadeResult(boolean success, int code) {
		this.success = success;
		this.code = code;
	}

	public boolean isSuccess() {
		return success;
	}

	public int getCode() {
		return code;
	}
}
