// Stand-in for the platform's operation plugin: the events an operation fires, each a no-op by default.
package kd.bos.entity.plugin;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeforeSaveAuditLogArg;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.entity.plugin.args.ValidatePrefixArgs;

/** Each event is named after the proxy's fire method without "fire" (fireInitialize -> initialize). */
public interface IOperationServicePlugIn {

	default void setContext(MainEntityType entityType, Map<String, Object> operateMeta, OperateOption option) {
	}

	default void initialize(InitOperationArgs e) {
	}

	default void preparePropertys(PreparePropertysEventArgs e) {
	}

	default void initializeOperationResult(OperationResult result) {
	}

	default void onAddValidators(AddValidatorsEventArgs e) {
	}

	default void validatePrefix(ValidatePrefixArgs e) {
	}

	default void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
	}

	default void beginOperationTransaction(BeginOperationTransactionArgs e) {
	}

	default void endOperationTransaction(EndOperationTransactionArgs e) {
	}

	default void rollbackOperation(RollbackOperationArgs e) {
	}

	default void afterExecuteOperationTransaction(AfterOperationArgs e) {
	}

	default void beforeSaveAuditLog(BeforeSaveAuditLogArg e) {
	}

	default void returnOperation(ReturnOperationArgs e) {
	}
}
