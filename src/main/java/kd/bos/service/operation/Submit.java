/*
 * Runs a bill or base data submit on top of status conversion. initialize reloads the stored
 * status of existing entities and registers plugins according to entity kind and options. When
 * configured, a version-change validator is added. Primary keys are assigned before the inherited
 * conversion steps, attachments are persisted inside the transaction, and modifier and modify date
 * are stamped as system fields. If the "bos_opensubmitwithsave" option is on, a save operation
 * chosen from entity metadata runs as the sub-operation.
 */
package kd.bos.service.operation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.sequence.SequenceReader;
import kd.bos.service.operation.plugin.MasterIdSetValuePlugin;
import kd.bos.service.operation.plugin.MulilangTextSetValuePlugin;
import kd.bos.service.operation.plugin.UpdateEntrySummaryPlugin;
import kd.bos.service.operation.validate.DataVersionChangeValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 提交操作，提交时做了
 * 1、单据状态更新</br>
 * 2、持久化附件</br>
 * 3、更新修改人与修改时间</br>
 */
public class Submit extends StatusConvertOperateService {
	private static Log log = LogFactory.getLog(Submit.class);
	/**
	 * Non-null only when checkFormDataVersion is on; kept so release can read its checked data and
	 * release it.
	 */
	private DataVersionChangeValidator validator;

	@Override
	public void initialize(MainEntityType entityType, String operationKey, DynamicObject[] dataEntities) {
		super.initialize(entityType, operationKey, dataEntities);
		if (entityType instanceof BillEntityType) {
			// 从库中获取已有单据的状态

			if (this.statusProperty != null && dataEntities != null && dataEntities.length > 0 &&
					dataEntities[0].getDataEntityType().getProperties().containsKey(statusProperty.getName())) {
				// Only entities with a non-empty key that the key comparator does not flag are
				// mapped; new entities without a key keep their in-memory status.
				Map<Object, DynamicObject> pkMapping = new HashMap<>();
				for (DynamicObject obj : dataEntities) {
					if (!ObjectUtils.isEmpty(obj) && !ObjectUtils.isEmpty(obj.getPkValue())){
						ISimpleProperty primaryKey = obj.getDataEntityType().getPrimaryKey();
						if (primaryKey instanceof PKFieldProp){
							boolean isNull = ((PKFieldProp) primaryKey).getValueComparator().compareValue(obj.getPkValue());
							if (!isNull){
								pkMapping.put(obj.getPkValue(),obj);
							}
						}
					}
				}
				// The first entity's primary key name is used for the whole batch.
				String pkPropName = dataEntities[0].getDataEntityType().getPrimaryKey().getName();
				if(pkMapping.size()>0){
					// One query with an "in" filter loads just the key and status fields for all
					// mapped entities.
					QFilter[] filters = new QFilter[]{new QFilter(pkPropName, "in", pkMapping.keySet().toArray())};
					DynamicObject[] fromDb =  BusinessDataServiceHelper
							.load(this.billEntityType.getName(), pkPropName + "," + this.statusProperty.getName(), filters);
					for (DynamicObject dbData :
							fromDb) {
						// The stored status overwrites the in-memory one before
						// beforeCallOperationTransaction runs, so oldStatusValue for rollback is
						// the database value.
						this.statusProperty.setValue(pkMapping.get(dbData.getPkValue()),this.statusProperty.getValue(dbData));
					}
				}
			}
		}
		// Base data entities get the master id plugin.
		if (entityType instanceof BasedataEntityType) {
			MasterIdSetValuePlugin plugin = new MasterIdSetValuePlugin();
			plugin.setContext(entityType, operateMetaMap, getOption());
			getPlugInProxy().registerPlugIn(plugin);
		}
		// A missing variable leaves the value null, and Boolean.parseBoolean(null) is false, so
		// the plugin is skipped.
		RefObject<String> opValue = new RefObject();
		this.getOption().tryGetVariableValue("mulilangtext.emptyfill.enable", opValue);
		if (Boolean.parseBoolean(opValue.getValue())) {
			MulilangTextSetValuePlugin langPlugin = new MulilangTextSetValuePlugin();
			langPlugin.setContext(entityType, operateMetaMap, getOption());
			getPlugInProxy().registerPlugIn(langPlugin);
		}
		// Defaults to false and applies only to bills.
		boolean updateEntrySummaryEnable = Boolean.parseBoolean(getOption()
				.getVariableValue("updateEntrySummaryEnable", String.valueOf(false)));
		if (entityType instanceof BillEntityType && updateEntrySummaryEnable) {
			UpdateEntrySummaryPlugin updateSummaryPlugin = new UpdateEntrySummaryPlugin();
			updateSummaryPlugin.setContext(entityType, operateMetaMap, getOption());
			getPlugInProxy().registerPlugIn(updateSummaryPlugin);
		}
	}

	/**
	 * Pass-through; loads the same properties as the parent.
	 */
	@Override
	protected void preparePropertys(Object[] ids, List<String> fieldKeys) {
		super.preparePropertys(ids, fieldKeys);
	}

	@Override
	protected void addDefaultValidator(List<AbstractValidator> validators) {
		super.addDefaultValidator(validators);
		// The validator is added only when checkFormDataVersion is a Boolean true; a string "true"
		// does not count.
		Object params = operateMetaMap.get("parameter");
		if (params instanceof Map) {
			Object checkVersion = ((Map) params).get("checkFormDataVersion");
			if (checkVersion instanceof Boolean && (Boolean) checkVersion) {
				String operateType = (String) operateMetaMap.get("type");
				DataVersionChangeValidator changedValidator = new DataVersionChangeValidator();
				changedValidator.setEntityKey(billEntityType.getName());
				changedValidator.setOperateKey(operationKey);
				changedValidator.setOperationName(getOpName());
				changedValidator.setOperateType(operateType);
				validators.add(changedValidator);
				validator = changedValidator;
			}
		}
	}

	@Override
	protected void beforeCallOperationTransaction(DynamicObject[] objs) {
		// 事务外自动生成主键
		DBRoute rt = new DBRoute(getBillEntityType().getDBRouteKey());
		// Keys are assigned before super runs, so status conversion, dirty tracking and the later
		// save see entities that have primary keys.
		SequenceReader seqReader = new SequenceReader(rt);
		seqReader.autoSetPrimaryKey(objs, subEntityType);
		super.beforeCallOperationTransaction(objs);
	}

	/**
	 * 状态变更后执行的操作
	 * @param objs 数据包
	 */
	@Override
	protected void afterUpdateBillStatus(DynamicObject[] objs) {
		super.afterUpdateBillStatus(objs);
	}

	/**
	 * 执行操作
	 *
	 * @param objs 操作的数据包
	 */
	@Override
	protected void executeOperate(DynamicObject[] objs) {
		super.executeOperate(objs);
	}

	/**
	 * 执行操作
	 *
	 * @param objs 操作数据包
	 * @return 执行操作成功后的数据包
	 */

	@Override
	protected DynamicObject[] callOperation(DynamicObject[] objs) {
		return super.callOperation(objs);
	}

	@Override
	protected OperationResult getSubOpResult(Map<String, Object> operateMetaMap, DynamicObject[] dataEntities) {
		// With no option, there is no sub-operation result.
		if (this.getOption() == null) {
			return null;
		}

		OperateOption option = this.getOption();
		// Defaults to "false"; when off, the parent decides the sub-operation.
		Boolean isOpenServiceSaveBeforeSubmit = Boolean.parseBoolean(option.getVariableValue("bos_opensubmitwithsave", "false"));
		if (isOpenServiceSaveBeforeSubmit) {  //实体上新增了“提交时执行保存操作”实体属性，并且勾选了此属性
			OperationResult saveOpResult = null;
			Map<String, Object> parameter =
					(Map)operateMetaMap.get("parameter");
			Map saveOpSetting;
			String opKey;
			// With no or empty "saveOp" setting, the method returns null.
			if (parameter != null && parameter.get("saveOp") != null) {
				saveOpSetting = (Map)parameter.get("saveOp");
				if (!CollectionUtils.isEmpty(saveOpSetting)){
					opKey = saveOpSetting.get("key").toString();
					List<String> saveOps = makeSaveOps();
					if (saveOps == null || saveOps.isEmpty()){ // 虽然bos_opensubmitwithsave属性开了但是没有获取到缓存实体信息直接返回空
						return null;
					}
					// A configured key not among the entity's save operations is replaced by the
					// first one; for example, "save2" with only ["save"] available becomes "save".
					if (!saveOps.contains(opKey)){
						// 如果配置不在实体的操作列表中
						// 则自动选一个 前面会判空 此处可以肯定不为空
						opKey = saveOps.get(0);
					}
					// If "isSave" is present, the save runs only when it is true; if absent, it
					// runs whenever the key is non-blank.
					if(saveOpSetting.get("isSave") != null) {
						Boolean isSave = (Boolean) saveOpSetting.get("isSave");
						if(isSave && !StringUtils.isBlank(opKey)) {
							OperationServiceImpl operationService = new OperationServiceImpl();
							// Runs locally with the same entities and options, and its result
							// becomes the sub-operation result.
							saveOpResult = operationService.localInvokeOperation(opKey, dataEntities, this.getOption());
						}
					}
					else{ //但实体上无isSave属性
						if(!StringUtils.isBlank(opKey)) {
							OperationServiceImpl operationService = new OperationServiceImpl();
							saveOpResult = operationService.localInvokeOperation(opKey, dataEntities, this.getOption());
						}
					}
				}
			}
			return saveOpResult;
		}
		else{
			return super.getSubOpResult(operateMetaMap, dataEntities);
		}
	}

	/**
	 * Collects, in metadata order, the keys of the entity's cached operations whose type is
	 * "save"; returns null when there is no bill entity type.
	 */
	private List<String> makeSaveOps(){
		if (this.getBillEntityType() == null){
			return null;
		}
		List<Map<String, Object>> operates =
				EntityMetadataCache.getDataEntityOperate(this.getBillEntityType().getName());
		List<String> saveOps = new ArrayList<>();
		for (Map<String, Object> operate : operates) {
			Object opType = operate.get("type");
			if ("save".equals(opType)){
				saveOps.add((String) operate.get("key"));
			}
		}
		return saveOps;
	}

	/**
	 * 操作事务内事件
	 *
	 * @param objs 操作数据包
	 * @throws Exception 异常类
	 */
	@Override
	protected void callOperationTransaction(DynamicObject[] objs) throws Exception {
		// Attachments are persisted inside the transaction before the parent's transactional work.
		persistAttachments(objs);
		super.callOperationTransaction(objs);
	}

	/**
	 * 释放前置步骤中保留的资源
	 */
	@Override
	protected void release() {
		// The parent releases first; the result is flagged only if the validator checked some
		// data.
		super.release();
		if (validator != null) {
			if (!validator.getCheckedDatas().isEmpty()) {
				this.getOperationResult().getCustomData().put("dataChangValidator.completed", "true");
			}
			validator.release();
		}
	}

	/**
	 * 回滚操作执行过程中所做的回退
	 *
	 * @param objs 数据包
	 * @param ex   异常信息
	 */
	@Override
	protected void rollback(DynamicObject[] objs, Exception ex) {
		super.rollback(objs, ex);
	}

	/**
	 * 更新修改人时间
	 * @param dataEntities 数据包
	 */
	@Override
	protected void updateBillSysField(DynamicObject[] dataEntities) {
		super.updateBillSysField(dataEntities);
		// Called from beforeCallOperationTransaction after the status write, so the modifier and
		// modify date reflect this submit.
		updateModifier(dataEntities);
	}


}
