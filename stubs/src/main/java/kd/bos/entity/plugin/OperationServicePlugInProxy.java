// Stand-in for the platform's plugin proxy: creates an operation's plugins and fires each event on each in order.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.TypesContainer;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.OperateLog;
import kd.bos.entity.operate.OperateProgress;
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

public class OperationServicePlugInProxy {

	private final List<IOperationServicePlugIn> plugIns = new ArrayList<>();
	private OperateProgress progress;
	private OperateLog operateLog;
	private MainEntityType subEntityType;
	private boolean splitPage;

	/**
	 * Creates each enabled plugin of the maps ({class, enabled}; enabled absent means on; a map without
	 * class, such as the dynamic proxy entry, is skipped). A class that cannot be created fails the run.
	 */
	public OperationServicePlugInProxy(List<Map<String, Object>> plugins) {
		if (plugins == null) {
			return;
		}
		for (Map<String, Object> plugin : plugins) {
			Object className = plugin == null ? null : plugin.get("class");
			if (className == null || className.toString().trim().isEmpty() || Boolean.FALSE.equals(plugin.get("enabled"))) {
				continue;
			}
			Object instance = TypesContainer.createInstance(className.toString().trim());
			if (!(instance instanceof IOperationServicePlugIn)) {
				throw new IllegalStateException(className + " is not an operation plugin (IOperationServicePlugIn)");
			}
			plugIns.add((IOperationServicePlugIn) instance);
		}
	}

	/** Hands the context to every plugin created so far. */
	public void setContext(MainEntityType entityType, Map<String, Object> operateMeta, OperateOption option) {
		for (IOperationServicePlugIn plugIn : plugIns) {
			plugIn.setContext(entityType, operateMeta, option);
		}
	}

	/** Adds a plugin that already has its context; it receives the events after the others. */
	public void registerPlugIn(IOperationServicePlugIn plugIn) {
		plugIns.add(plugIn);
	}

	public List<IOperationServicePlugIn> getPlugIns() {
		return plugIns;
	}

	public void setProgress(OperateProgress progress) {
		this.progress = progress;
	}

	public void setOperateLog(OperateLog operateLog) {
		this.operateLog = operateLog;
	}

	public void setSubEntityType(MainEntityType subEntityType) {
		this.subEntityType = subEntityType;
	}

	public void setSplitPage(boolean splitPage) {
		this.splitPage = splitPage;
	}

	public void printPluginList() {
		if (operateLog != null) {
			StringBuilder sb = new StringBuilder("plugins:");
			for (IOperationServicePlugIn plugIn : plugIns) {
				sb.append(' ').append(plugIn.getClass().getName());
			}
			operateLog.info(sb.toString());
		}
	}

	public void fireInitialize(InitOperationArgs e) {
		for (IOperationServicePlugIn plugIn : plugIns) {
			plugIn.initialize(e);
		}
	}

	public void firePreparePropertys(PreparePropertysEventArgs e) {
		for (IOperationServicePlugIn plugIn : plugIns) {
			plugIn.preparePropertys(e);
		}
	}

	public void fireInitializeOperationResult(OperationResult result) {
		for (IOperationServicePlugIn plugIn : plugIns) {
			plugIn.initializeOperationResult(result);
		}
	}

	public void fireOnAddValidators(AddValidatorsEventArgs e) {
		for (IOperationServicePlugIn plugIn : plugIns) {
			plugIn.onAddValidators(e);
		}
	}

	public void fireValidatePrefix(ValidatePrefixArgs e) {
		for (IOperationServicePlugIn plugIn : plugIns) {
			plugIn.validatePrefix(e);
		}
	}

	/** Stops at the first plugin that cancels, and names it on the args unless it named itself. */
	public void fireBeforeExecuteOperationTransaction(BeforeOperationArgs e) {
		for (IOperationServicePlugIn plugIn : plugIns) {
			plugIn.beforeExecuteOperationTransaction(e);
			if (e.cancel) {
				if (e.getCancelPlugName() == null || e.getCancelPlugName().isEmpty()) {
					e.setCancelPlugName(plugIn.getClass().getName());
				}
				return;
			}
		}
	}

	public void fireBeginOperationTransaction(BeginOperationTransactionArgs e) {
		for (IOperationServicePlugIn plugIn : plugIns) {
			plugIn.beginOperationTransaction(e);
		}
	}

	public void fireEndOperationTransaction(EndOperationTransactionArgs e) {
		for (IOperationServicePlugIn plugIn : plugIns) {
			plugIn.endOperationTransaction(e);
		}
	}

	public void fireRollbackOperation(RollbackOperationArgs e) {
		for (IOperationServicePlugIn plugIn : plugIns) {
			plugIn.rollbackOperation(e);
		}
	}

	public void fireAfterExecuteOperationTransaction(AfterOperationArgs e) {
		for (IOperationServicePlugIn plugIn : plugIns) {
			plugIn.afterExecuteOperationTransaction(e);
		}
	}

	public void fireBeforeSaveAuditLog(BeforeSaveAuditLogArg e) {
		for (IOperationServicePlugIn plugIn : plugIns) {
			plugIn.beforeSaveAuditLog(e);
		}
	}

	public void fireReturnOperation(ReturnOperationArgs e) {
		for (IOperationServicePlugIn plugIn : plugIns) {
			plugIn.returnOperation(e);
		}
	}
}
