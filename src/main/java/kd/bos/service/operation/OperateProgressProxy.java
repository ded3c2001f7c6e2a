/*
 * Holds progress state for one operation. Entity, operation key and option are fixed at
 * construction. The flags and the main tip are overwritten by their setters.
 */
package kd.bos.service.operation;

import kd.bos.dataentity.OperateOption;

/**
 * 操作进度：保存操作服务反馈的状态和提示（本服务没有接收进度推送的客户端）
 */
public class OperateProgressProxy {

	private final String entityNumber;

	private final String operationKey;

	private final OperateOption option;

	/** 是否仍在初始化 */
	private boolean init = true;

	/** 是否已开启事务 */
	private boolean beginTrans = false;

	private String mainTip;

	public OperateProgressProxy(String entityNumber, String operationKey, OperateOption option) {
		this.entityNumber = entityNumber;
		this.operationKey = operationKey;
		this.option = option;
	}

	public void setInit(boolean init) {
		this.init = init;
	}

	public void setBeginTrans(boolean beginTrans) {
		this.beginTrans = beginTrans;
	}

	/**
	 * 反馈主进度提示
	 */
	public void feedbackMainProgress(String tip) {
		// Each call replaces the previous tip, so only the latest tip is kept.
		this.mainTip = tip;
	}
}
