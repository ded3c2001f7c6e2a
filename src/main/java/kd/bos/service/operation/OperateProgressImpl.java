/*
 * Keeps only the proxy given at construction. No methods are declared here.
 */
package kd.bos.service.operation;

import kd.bos.entity.operate.OperateProgress;

/**
 * 交给插件和校验器的操作进度，状态保存在进度代理中
 */
public class OperateProgressImpl implements OperateProgress {

	private final OperateProgressProxy proxy;

	public OperateProgressImpl(OperateProgressProxy proxy) {
		this.proxy = proxy;
	}
}
