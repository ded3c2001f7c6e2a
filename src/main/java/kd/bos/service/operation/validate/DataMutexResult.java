/*
 * Id and success flag are set once at construction. Only the message can change afterwards, and it
 * stays null until it is set.
 */
package kd.bos.service.operation.validate;

/**
 * 一条网控申请的结果
 */
public class DataMutexResult {

	private final String id;

	private final boolean success;

	/** 失败原因，只在申请失败时设置 */
	private String message;

	public DataMutexResult(String id, boolean success) {
		this.id = id;
		this.success = success;
	}

	public String getId() {
		return id;
	}

	public boolean isSuccess() {
		return success;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
