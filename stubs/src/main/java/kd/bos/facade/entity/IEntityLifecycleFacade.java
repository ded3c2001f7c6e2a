// Stand-in for the platform's entity lifecycle facade: one stage hook per method, each a no-op returning null.
package kd.bos.facade.entity;

import java.util.Map;

import kd.bos.facade.FacadeResult;

/** Implementations need a public no-argument constructor; the parameter map keys are set by MsOperationFacade. */
public interface IEntityLifecycleFacade {

	default FacadeResult beforeDoExecute(Map<String, Object> params) {
		return null;
	}

	default FacadeResult doExecute(Map<String, Object> params) {
		return null;
	}

	default FacadeResult afterInitialize(Map<String, Object> params) {
		return null;
	}

	default FacadeResult afterPreparePropertysFirst(Map<String, Object> params) {
		return null;
	}

	default FacadeResult afterPreparePropertys(Map<String, Object> params) {
		return null;
	}

	default FacadeResult afterUpdateBillStatus(Map<String, Object> params) {
		return null;
	}

	default FacadeResult afterRollback(Map<String, Object> params) {
		return null;
	}

	default FacadeResult beforeCallOperationTransaction(Map<String, Object> params) {
		return null;
	}

	default FacadeResult afterCallOperationTransaction(Map<String, Object> params) {
		return null;
	}

	default FacadeResult afterRelease() {
		return null;
	}

	default FacadeResult callOperation(Map<String, Object> params) {
		return null;
	}

	default FacadeResult callOperationTransaction(Map<String, Object> params) {
		return null;
	}

	default FacadeResult afterCommit(Map<String, Object> params) {
		return null;
	}

	default FacadeResult beforeExecuteOperate(Map<String, Object> params) {
		return null;
	}

	default FacadeResult afterExecuteOperate(Map<String, Object> params) {
		return null;
	}

	default FacadeResult addDefaultValidator(Map<String, Object> params) {
		return null;
	}
}
