/*
 * Keeps a service and its packages together so that, on transaction commit, the service's commit
 * runs on exactly those packages.
 */
package kd.bos.service.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TXCommitListener;

/**
 * 事务提交时通知操作服务
 */
public class OpTXCommitListener implements TXCommitListener {

	private final EntityOperateService service;

	private final DynamicObject[] objs;

	public OpTXCommitListener(EntityOperateService service, DynamicObject[] objs) {
		this.service = service;
		this.objs = objs;
	}

	@Override
	public void onCommit() {
		service.commit(objs);
	}
}
