/*
 * Dispatches operation calls. Both entry points resolve the entity, fetch the operation's
 * metadata, pick the class registered for its "type", set the option, initialize the service and
 * call excute. The data passed to excute is either the given packages or the given keys. Unchecked
 * exceptions pass through unchanged. Checked exceptions are logged and rethrown as a
 * KDBizException naming the operation key and carrying the message. The table is filled once in
 * the static block and is only read afterwards.
 */
package kd.bos.service.operation;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 操作服务入口：按操作元数据的类型创建操作类并执行
 */
public class OperationServiceImpl {

	private static final String BOS_MSERVICE_OPERATION = "bos-mservice-operation";

	private static Log log = LogFactory.getLog(OperationServiceImpl.class);

	/** 操作类型 -> 操作类 */
	private static final Map<String, Supplier<EntityOperateService>> OPERATIONS = new HashMap<>();

	static {
		// Keyed by the metadata "type", not the operation key. An operation of type "audit" maps
		// to Audit whatever its key, and a type absent here fails in create.
		OPERATIONS.put("save", Save::new);
		OPERATIONS.put("draft", Draft::new);
		OPERATIONS.put("submit", Submit::new);
		OPERATIONS.put("submitandnew", SubmitAndNew::new);
		OPERATIONS.put("unsubmit", UnSubmit::new);
		OPERATIONS.put("audit", Audit::new);
		OPERATIONS.put("unaudit", UnAudit::new);
		OPERATIONS.put("valid", Valid::new);
		OPERATIONS.put("invalid", Invalid::new);
		OPERATIONS.put("delete", Delete::new);
	}

	/**
	 * 在本进程内对传入的数据包执行操作，实体取数据包的类型
	 */
	public OperationResult localInvokeOperation(String operationKey, DynamicObject[] dataEntities, OperateOption option) {
		if (dataEntities == null || dataEntities.length == 0) {
			throw new KDBizException(ResManager.loadKDString("没有需要操作的数据。", "OperationServiceImpl_0",
					BOS_MSERVICE_OPERATION));
		}
		// Only the first package's type decides the entity. The remaining packages are passed
		// along with it.
		String entityNumber = dataEntities[0].getDataEntityType().getName();
		MainEntityType entityType = getEntityType(entityNumber);
		EntityOperateService service = create(entityNumber, operationKey, option);
		service.initialize(entityType, operationKey, dataEntities);
		try {
			return service.excute(dataEntities);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw failed(operationKey, e);
		}
	}

	/**
	 * 按主键执行操作：数据由操作自行加载
	 */
	public OperationResult invokeOperation(String operationKey, String entityNumber, Object[] ids, OperateOption option) {
		MainEntityType entityType = getEntityType(entityNumber);
		EntityOperateService service = create(entityNumber, operationKey, option);
		// No packages are given here. excute receives the keys, and the service loads the data
		// itself.
		service.initialize(entityType, operationKey, null);
		try {
			return service.excute(ids);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw failed(operationKey, e);
		}
	}

	private MainEntityType getEntityType(String entityNumber) {
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
		if (entityType == null) {
			// A missing entity fails before any operation object is created.
			throw new KDBizException(String.format(ResManager.loadKDString("实体“%s”不存在。", "OperationServiceImpl_1",
					BOS_MSERVICE_OPERATION), entityNumber));
		}
		return entityType;
	}

	private EntityOperateService create(String entityNumber, String operationKey, OperateOption option) {
		Map<String, Object> operateMeta = EntityMetadataCache.getDataEntityOperate(entityNumber, operationKey);
		// Both a null map and an empty map mean the entity has no such operation.
		if (operateMeta == null || operateMeta.isEmpty()) {
			throw new KDBizException(String.format(ResManager.loadKDString("实体“%1$s”没有操作“%2$s”。",
					"OperationServiceImpl_2", BOS_MSERVICE_OPERATION), entityNumber, operationKey));
		}
		Object type = operateMeta.get("type");
		// A missing or non-string type finds nothing and leads to the unsupported-type error.
		Supplier<EntityOperateService> operation = OPERATIONS.get(type);
		if (operation == null) {
			throw new KDBizException(String.format(ResManager.loadKDString("操作“%1$s”的类型“%2$s”不受支持。",
					"OperationServiceImpl_3", BOS_MSERVICE_OPERATION), operationKey, type));
		}
		EntityOperateService service = operation.get();
		// initialize reads the option, so it is set first; the operation needs one even when the
		// caller has none.
		service.setOption(option == null ? OperateOption.create() : option);
		return service;
	}

	private KDBizException failed(String operationKey, Exception e) {
		// The full exception goes to the log. The caller sees only its message, inside the
		// exception that is returned and then thrown.
		log.error(e);
		return new KDBizException(String.format(ResManager.loadKDString("操作“%1$s”执行失败：%2$s",
				"OperationServiceImpl_4", BOS_MSERVICE_OPERATION), operationKey, e.getMessage()));
	}
}
