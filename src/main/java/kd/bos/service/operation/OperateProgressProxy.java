package kd.bos.service.operation;

import kd.bos.dataentity.OperateOption;

/**
 * 操作进度：保存操作服务反馈的状态和提示。没有可推送进度的客户端，读取者从这里取最后的状态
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

	public String getEntityNumber() {
		return entityNumber;
	}

	public String getOperationKey() {
		return operationKey;
	}

	public OperateOption getOption() {
		return option;
	}

	public boolean isInit() {
		return init;
	}

	public void setInit(boolean init) {
		this.init = init;
	}

	public boolean isBeginTrans() {
		return beginTrans;
	}

	public void setBeginTrans(boolean beginTrans) {
		this.beginTrans = beginTrans;
	}

	public String getMainTip() {
		return mainTip;
	}

	/**
	 * 反馈主进度提示
	 */
	public void feedbackMainProgress(String tip) {
		this.mainTip = tip;
	}
}
