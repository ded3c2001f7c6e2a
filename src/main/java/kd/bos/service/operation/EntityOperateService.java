/*
 * Runs one operation over a batch of entity data packages: initialize loads the operation metadata
 * and builds the plugin proxy, the business-rule proxy and the task list, and it must run before
 * either excute overload. excute(ids) takes data mutex locks and collects the field keys that
 * validators, rules and plugins need. It then loads the data with a trimmed sub entity type and
 * passes it to excute(dataEntities), which may run a sub-operation first and then calls doExcete.
 * doExcete validates, fires the before-transaction event, writes inside a required transaction
 * through the subclass's executeOperate, and then fires the after-transaction events and the
 * registered tasks. Shared fields such as operationResult, dataEntities, _successDataEntities and
 * the facade carry state between these steps, and release, return events and app and audit logs
 * close the run.
 */
package kd.bos.service.operation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IModifyTimeProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.trace.EntityTraceHint;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.archive.ArchiveRoute;
import kd.bos.db.archive.UnmodifiableArchiveDataException;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ca.ISignOperateService;
import kd.bos.entity.dynplugin.EntityDynamicProxyPluginFactory;
import kd.bos.entity.dynplugin.KingScriptEntityDynamicProxyPlugin;
import kd.bos.entity.dynplugin.KingScriptEntityDynamicProxyPluginFactory;
import kd.bos.entity.formula.CalcExprParser;
import kd.bos.entity.function.FunctionManage;
import kd.bos.entity.operate.IEntityOperateService;
import kd.bos.entity.operate.IOperationTask;
import kd.bos.entity.operate.KDOpAsynExecutorException;
import kd.bos.entity.operate.OperateLog;
import kd.bos.entity.operate.OperateProgress;
import kd.bos.entity.operate.OperationContext;
import kd.bos.entity.operate.OperationException;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.operate.bizrule.OpBizRuleTypeLoader;
import kd.bos.entity.operate.interaction.InteractionContext;
import kd.bos.entity.operate.interaction.KDAfterExecuteOperationException;
import kd.bos.entity.operate.interaction.KDInteractionException;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.IOperationServicePlugIn;
import kd.bos.entity.plugin.OperationServicePlugInProxy;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeforeSaveAuditLogArg;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.entity.plugin.args.ValidatePrefixArgs;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.PermissionValidateContext;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.facade.FacadeResult;
import kd.bos.lang.Lang;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.EntityModifyInfo;
import kd.bos.log.api.IBizModifyDirtyManager;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.AppReader;
import kd.bos.mservice.svc.attach.IAttachmentFieldModelProxy;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.query.QFilter;
import kd.bos.param.ParameterReader;
import kd.bos.param.service.IParameterHelperService;
import kd.bos.service.ServiceFactory;
import kd.bos.service.ServiceSvcFactory;
import kd.bos.service.attachment.IAttachmentOperateService;
import kd.bos.service.image.IImageOperateService;
import kd.bos.service.operation.validate.BillExistsValidator;
import kd.bos.service.operation.validate.DataMutexResult;
import kd.bos.service.operation.validate.FunctionPermValidator;
import kd.bos.service.operation.validate.MutexValidator;
import kd.bos.service.operation.validate.SpecialDataPermValidator;
import kd.bos.service.operation.validate.ValidationService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.smc.ManageServiceHelper;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.utils.DbTypeConverter;
import kd.sdk.annotation.SdkPublic;

/**
 * <p> 单据操作 通用模板类 </p>
 **/
@SdkPublic
public abstract class EntityOperateService implements IEntityOperateService {

	/** 微服务国际化资源包 */
	private static final String BOS_MSERVICE_OPERATION = "bos-mservice-operation";
	
	/**
	 * 方法名(参数)
	 */
	private static final String EXCUTE_IDS = "excute(ids)";
	
	/**操作服务链路追踪名称 */
	private static final String SPAN_TYPE_NAME = "opservice";
	/**操作任务链路追踪名称 */
	private static final String SPAN_TYPE_MSTASK = "optask";
	
	private static final String VALIDATE = "validate()";
	
	private static Log log = LogFactory.getLog(EntityOperateService.class);

	/** 校验器元数据键 */
	private static final String VALIDATIONS = "validations";

	/** 表单操作实现 */
	protected MsOperationFacade facade = null;

	/**
	 * Bill parameter property that turns on detailed operate logging in getOperateLog, but only
	 * when the parameter object actually has this property.
	 */
	private static final String BILL_PARAM_OP_EXECUTE_LOG = "opexecutelog";

	/**
	 * Set in initialize; combined with the entity name it names the transaction, keys the data
	 * mutex locks and tags every log entry.
	 */
	protected String operationKey;

	/**
	 * Replaced by setDataEntities and also assigned directly in excute(dataEntities), so it can
	 * differ from the array initialize received.
	 */
	private DynamicObject[] dataEntities;

	/**
	 * True when initialize received a null array, meaning the packages will be loaded later by
	 * excute(ids); while true, addDefaultValidator does not add the bill-exists validator.
	 */
	private boolean invokeByIds = false;

	/**
	 * Flattened rows of dataEntities indexed by entity key, rebuilt on every setDataEntities call;
	 * validators and writeLog find rows in it by data index.
	 */
	private ExtendedDataEntitySet extendDataEntitySet;

	/** 实际操作成功的列表。 */
	private List<DynamicObject> _successDataEntities = null;

	/**
	 * Created in initialize and filled by every later step (mutex errors, validation result,
	 * success ids, interaction data) before excute returns it.
	 */
	private OperationResult operationResult;

	/** 单据开始索引 */
	protected int _entityListStartIndex = 0;

	/**
	 * Full main entity type; the metadata lookups, locks, transaction name and bill-number logic
	 * all key on its name.
	 */
	protected MainEntityType billEntityType;

	private OperationServicePlugInProxy plugInProxy;

	/**
	 * When data is loaded by ids this holds only the prepared fields; doExcete falls back to
	 * billEntityType when it is still null.
	 */
	protected MainEntityType subEntityType;

	/**
	 * 操作元数据
	 */
	protected Map<String, Object> operateMetaMap;
	
	/**
	 * Task instances built once in initialize and run in order by callOperationTask after the
	 * after-transaction events.
	 */
	private List<IOperationTask> operationTasks;
	
	/** 操作参数 */
	private OperateOption option;
	/** 操作规则 */
	protected OpBizRuleServicePluginProxy opBizRuleService;

	/**
	 * Wraps progressProxy and is handed to plugins, rules and validate contexts so each can report
	 * progress.
	 */
	protected OperateProgress operateProgress;

	/**
	 * Created lazily by getOperateLog; its detail level depends on a bill parameter.
	 */
	private OperateLog operateLog;

	/**
	 * Progress feedback target; excute marks the end of the init phase, and
	 * callOperationTransaction marks the start of the transaction.
	 */
	private OperateProgressProxy progressProxy;

	/** 操作开始时间 */
	private long startTime = TimeServiceHelper.now().getTime();

	/**
	 * Carries entity id, operation key, data packages and log; the mutex release and the
	 * intent-lock release read their data from it.
	 */
	private OperationContext operationContext;

	/**
	 * Kept so the same arguments object goes to both the plugin proxy and the rule service during
	 * initialize.
	 */
	private InitOperationArgs initOperationArgs;
	private FunctionManage funcLib;

	/**
	 * Built once by getValidationService; it holds default, metadata and plugin-added validators.
	 */
	private ValidationService validationService;

	/**
	 * Static, so one instance is shared by every operation service in the process once it has been
	 * created lazily.
	 */
	private static ISignOperateService signOperateService;

	/**
	 * Null until getStrictValidation first reads the option, then cached for the rest of the run.
	 */
	private Boolean strictValidation;

	public OperationContext getOperationContext() {
		return operationContext;
	}

	/**
	 * Created lazily and reset to null in initialize; the same instance must survive from init in
	 * doExcete to writeAuditLog.
	 */
	private IBizModifyDirtyManager bizModifyDirtyManager = null;

	/**
	 * 操作名称
	 */
	public String getOpName() {
		// Starts from operationKey so an operation without a configured name still gets a label;
		// with a name map holding only zh_CN and the current language en_US, the zh_CN text is
		// returned.
		String operationName = operationKey;
		if (operateMetaMap != null && operateMetaMap.containsKey("name")) {
			@SuppressWarnings("unchecked")
			Map<String, Object> opName = (Map<String, Object>) operateMetaMap.get("name");
			if (opName.containsKey(Lang.get().toString())) {
				operationName = (String) opName.get(Lang.get().toString());
			} else {
				// 国际化资源不存在，取中文的
				Object zh_cn = opName.get("zh_CN");
				if (zh_cn != null) {
					operationName = (String) zh_cn;
				}
			}
			return operationName;
		} else {
			return operationName;
		}
	}

	public OperateOption getOption() {
		return option;
	}

	/**
	 * Call before initialize: initialize passes option to the progress proxy, plugin proxy and
	 * rule service, and many later steps read getOption() without a null check.
	 */
	public void setOption(OperateOption option) {
		this.option = option;
	}

	public OperationServicePlugInProxy getPlugInProxy() {
		return plugInProxy;
	}

	/**
	 * Built once from the bill parameter of billEntityType, so billEntityType must already be set;
	 * initialize assigns it before its first call to this method.
	 */
	public OperateLog getOperateLog() {

		if (operateLog == null) {
			DynamicObject billParamObj = ParameterReader.getBillParameter(billEntityType.getName());
			boolean opExecuteLog = false;
			// Reading the flag only when the property exists keeps bills whose parameter type
			// lacks it at the simple log level.
			if ((billParamObj != null)
					&& (billParamObj.getDataEntityType().getProperties().containsKey(BILL_PARAM_OP_EXECUTE_LOG))) {
				opExecuteLog = billParamObj.getBoolean(BILL_PARAM_OP_EXECUTE_LOG);
			}
			// Forms in the ignore set always get the simple log, whatever their bill parameter
			// says.
			if (getIgnoreOperateLogFormIds().contains(billEntityType.getName())) {
				opExecuteLog = false;
			}
			
			operateLog = OperateLog.get(opExecuteLog);
		}
		return operateLog;
	}

	/**
	 * 可忽略输出详细操作日志的表单标识集合
	 * @return
	 */
	private Set<String> getIgnoreOperateLogFormIds() {
		// Builds a new set on each call.
		Set<String> set = new HashSet<>();
		set.add("bos_user");
		return set;
	}

	/**
	 * Parse takes the entity type from the first element for all rows, so every element must share
	 * one main entity type; a null or empty array leaves an empty set.
	 */
	protected void setDataEntities(DynamicObject[] dataEntities) {
		this.dataEntities = dataEntities;
		extendDataEntitySet = new ExtendedDataEntitySet();
		if ((this.dataEntities != null) && (this.dataEntities.length > 0)) {
			extendDataEntitySet.Parse(dataEntities, (MainEntityType) dataEntities[0].getDataEntityType());
		}
	}

	protected List<DynamicObject> getSuccessDataEntities() {
		return _successDataEntities;
	}

	protected void setSuccessDataEntities(List<DynamicObject> dataEntities) {
		this._successDataEntities = dataEntities;
	}

	public ExtendedDataEntitySet getExtendDataEntitySet() {
		return extendDataEntitySet;
	}

	public OperationResult getOperationResult() {
		return operationResult;
	}

	protected MainEntityType getBillEntityType() {
		return billEntityType;
	}

	/**
	 * 获取 strictvalidation 标记
	 */
	protected Boolean getStrictValidation() {
		// Boolean.valueOf(String) is true only for "true" in any letter case, so any other text or
		// the default gives false.
		if (strictValidation == null) {
			strictValidation = Boolean
					.valueOf(this.getOption().getVariableValue("strictvalidation", String.valueOf(false)));
		}
		return strictValidation;
	}

	/**
	 * The steps run in a fixed order: billEntityType before getOperateLog, operateMetaMap before
	 * createOperationResult, and operationContext before the script plugin registration, because
	 * each later step reads what the earlier one set.
	 */
	@Override
	public void initialize(MainEntityType entityType, String operationKey, DynamicObject[] dataEntities) {
		try (EntityTraceSpan span =  EntityTracer.create(SPAN_TYPE_NAME, "initialize")) {
			this.billEntityType = entityType;
			this.operationKey = operationKey;
			this.facade = new MsOperationFacade();
			this.progressProxy = new OperateProgressProxy(entityType.getName(), operationKey, option);
			this.operateProgress = new OperateProgressImpl(this.progressProxy);

			// Log label such as "100[3 bills]" for three packages whose first primary key is 100,
			// or "null" when no array was passed.
			String bills = "null";
			if (dataEntities != null) {
				bills = String.format("%s[%s bills]", dataEntities.length > 0 ? dataEntities[0].getPkValue() : null, dataEntities.length);
			}
			getOperateLog().important(String.format("EntityOperateService.initialize(%s, %s, %s)",
					entityType.getName(), operationKey, bills));
			getOperateLog().beginMothed("initialize()", null);
			getOperateLog().info(ResManager.loadKDString("初始化操作变量", "EntityOperateService_0", BOS_MSERVICE_OPERATION, new Object[0]));

			setDataEntities(dataEntities);
			// A null array marks the ids path; excute(ids) fills the data later.
			if (dataEntities == null) {
				this.invokeByIds = true;
			} else {
				this.invokeByIds = false;
				if (dataEntities.length > 0) {
					getOperateLog().Info(dataEntities[0]);
				}
			}
			this.operateMetaMap = EntityMetadataCache.getDataEntityOperate(entityType.getName(), operationKey);
			if (span.isRealtime()) {
				span.addLocaleTag("operateMeta", this.operateMetaMap);
			}
			// Must follow the metadata lookup because createOperationResult reads the logEnable
			// flag from operateMetaMap.
			this.operationResult = createOperationResult();

			if (dataEntities != null) {
				this.operationResult.setBillCount(dataEntities.length);
			}

			// Built before the plugin list because registerKingScriptDynamicPlugin reads the
			// entity type id and operation key from this context.
			this.operationContext = new OperationContext();
			this.operationContext.setOperationKey(operationKey);
			this.operationContext.setEntityTypeId(entityType.getName());
			this.operationContext.setDataEntities(dataEntities);
			this.operationContext.setOperateLog(getOperateLog());

			_successDataEntities = new ArrayList<DynamicObject>();

			// May be null when the operation has no configured plugins; getPlugins handles that.
			List<Map<String, Object>> pluginMeta = (List<Map<String, Object>>) operateMetaMap.get("plugins");
			
			List<Map<String, Object>> plugins = getPlugins(pluginMeta);
			registerKingScriptDynamicPlugin(plugins);
			this.plugInProxy = new OperationServicePlugInProxy(plugins);
			this.plugInProxy.setContext(this.billEntityType, this.operateMetaMap, this.option);
			this.plugInProxy.setProgress(this.operateProgress);
			this.plugInProxy.setOperateLog(getOperateLog());
			if (getOperateLog().isWriteLog()) {
				getPlugInProxy().printPluginList();
			}

			// Starts with an empty plugin list and then builds its rule actions from the operation
			// metadata.
			this.opBizRuleService = new OpBizRuleServicePluginProxy(new ArrayList<>());
			this.opBizRuleService.setProgress(this.operateProgress);
			this.opBizRuleService.setOperateLog(getOperateLog());
			this.opBizRuleService.createOpBizRuleAction(this.billEntityType, this.operateMetaMap, this.option);
			
			getOperateLog().beginMothed("fireInitialize()", null);
			this.initOperationArgs = new InitOperationArgs();
			// Plugins are initialized before rule actions, and both see the same InitOperationArgs
			// instance.
			this.plugInProxy.fireInitialize(this.initOperationArgs);
			this.opBizRuleService.fireInitialize(this.initOperationArgs);
			getOperateLog().endMothed("fireInitialize()", null);
			this.operationTasks = getOperationTask();
			
			this.bizModifyDirtyManager = null;

			// Runs last so the facade sees a fully built service, proxy and result.
			this.facade.afterInitialize(this, entityType, this.operateMetaMap, getOption());
			getOperateLog().endMothed("initialize()", null);
		}
	}

	/**
	 * Copies the configured plugin metadata (none when null) and appends the factory's proxy
	 * plugin as the last entry, so the list always has at least one element.
	 */
	private List<Map<String, Object>> getPlugins(List<Map<String, Object>> plugins) {
		List<Map<String, Object>> pluginList = new ArrayList<>(10);
		if (plugins != null) {
			pluginList.addAll(plugins);
		}
		pluginList.add(EntityDynamicProxyPluginFactory.getProxyPlugin("4"));
		return pluginList;
	}

	/**
	 * Builds a script proxy plugin for this entity and operation from the plugin list and
	 * registers it; operationContext must already hold the entity id and key.
	 */
	private void registerKingScriptDynamicPlugin(List<Map<String, Object>> plugins) {

		KingScriptEntityDynamicProxyPlugin proxyPlugin = KingScriptEntityDynamicProxyPluginFactory
				.create(KingScriptEntityDynamicProxyPluginFactory.PluginObject.createOperatePluginProxy(plugins,
						operationContext.getEntityTypeId(), operationContext.getOperationKey()));
		proxyPlugin.register();

	}

	/**
	 * Returns the save operation metadata only when exactly one operation of type "save" exists
	 * and its key is not blank; zero or several save operations give null.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> makeSaveOp(String entityId) {
		List<Map<String, Object>> operates = EntityMetadataCache.getDataEntityOperate(entityId);

		List<String> saveOp = new ArrayList<>();

		for (Map<String, Object> operate : operates) {
			Object opType = operate.get("type");
			if ("save".equals(opType)) {
				saveOp.add((String) operate.get("key"));
			}
		}

		if (saveOp.size() == 1) {
			String opKey = saveOp.get(0);
			if (StringUtils.isNotBlank(opKey)) {
				return EntityMetadataCache.getDataEntityOperate(entityId, opKey);
			}
		}
		return null;
	}

	/**
	 * 创建子操作结果，继承类重写
	 * 
	 * @param operateMetaMap
	 * @param entityNumber
	 * @param ids
	 * @return
	 */
	protected OperationResult getSubOpResult(Map<String, Object> operateMetaMap, String entityNumber, Object[] ids) {
		return null;
	}
	
	/**
	 * 创建子操作结果，继承类重写
	 * @param operateMetaMap
	 * @param dataEntities
	 * @return
	 */
	protected OperationResult getSubOpResult(Map<String, Object> operateMetaMap, DynamicObject[] dataEntities) {
		// Returns null here; when a subclass returns a result, excute keeps only the packages
		// whose keys are in its success ids and later merges it into the final result.
		return null;
	}

	/**
	 * Main entry for prepared packages: it runs an optional sub-operation, then doExcete,
	 * optionally under an archive route. The finally block always releases locks, fires the return
	 * events and logs, even when doExcete throws.
	 */
	@Override
	public OperationResult excute(DynamicObject[] dataEntities) throws Exception {

		try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_NAME, "excute(dataEntities)", EntityTraceHint.getHintLinkAPM())) {

			getOperateLog().beginMothed("execute(dataEntities)", null);

			boolean subOpNotNull = false;
			OperationResult subOpResult = null;
			// Assigned directly, so extendDataEntitySet still reflects the last setDataEntities
			// call.
			this.dataEntities = dataEntities;

			// 非按ID调用时才执行子操作
			RefObject<String> result=new RefObject();
			// excute(ids) sets isExcuteByIds before calling here, so sub-operations run only for
			// direct calls; tryGetVariableValue reports whether the variable exists, whatever its
			// value.
			boolean isExcuteByIds = getOption().tryGetVariableValue("isExcuteByIds", result);
			if (!isExcuteByIds) {
				subOpResult = getSubOpResult(operateMetaMap, dataEntities);
				subOpNotNull = (subOpResult != null);
				if (subOpNotNull) {
					List<Object> successPkIds = subOpResult.getSuccessPkIds();
					// When the sub-operation succeeded for nothing, its result is returned before
					// the try block, so release and the return events do not run on this path.
					if (CollectionUtils.isEmpty(successPkIds)) {
						return subOpResult;
					}
					
					// 进行数据筛选，只执行子操作成功的数据
					DynamicObject[] successDataEntities = new DynamicObject[successPkIds.size()];
					int i = 0;
					for(DynamicObject dataEntity:dataEntities) {
						Object pkValue = dataEntity.getPkValue();
						if(successPkIds.contains(pkValue)) {
							successDataEntities[i]=dataEntity;
							i++;
						}
					}
					//使用筛选的正确的数据执行主操作
					setDataEntities(successDataEntities);
					dataEntities = successDataEntities;
				}
				
			}
			// setSplitPageFlag also forces the validation service to be built here if
			// preparePropertys has not built it yet.
			setSplitPageFlag(dataEntities);
			progressProxy.setInit(false);
			try {
				// routeKey selects the archive-routed path; any other call runs doExcete directly.
				if (getOption().containsVariable("routeKey")) {
					doExecuteByRoute();
				} else {
					doExcete();
				}
				
				// Reached only when doExcete returns normally; writeLog sets cancelWriteLog
				// afterwards, so a log already written during validation is not written again.
				writeLogWithoutError(operationResult);
			} catch (UnmodifiableArchiveDataException exp) {
				throw new KDBizException(ResManager.loadKDString("归档库不允许操作数据，请到表单列表切换查询库为当期。",
						"EntityOperateService_20",
						BOS_MSERVICE_OPERATION, new Object[0]));
			} catch (RuntimeException exp) {
				span.addLocaleTag("billEntityType", billEntityType);
				span.addLocaleTag("opKey", operationKey);
				span.addLocaleTag("opClass", this.getClass().getName());
				span.addLocaleTag("opMeta", operateMetaMap);
				span.addLocaleTag("option", option);
				span.addLocaleTag("dataEntities", this.dataEntities);
				span.error(exp);
				
				throw exp;
			} finally {
				// Locks are released before the return events fire, so plugins handling the return
				// event no longer hold the data mutex.
				try (EntityTraceSpan span2 = EntityTracer.create(SPAN_TYPE_NAME, "release")) {
					release();
				}

				getOperateLog().beginMothed("fireReturnOperation()", null);
				ReturnOperationArgs args = new ReturnOperationArgs(operationResult);
				this.plugInProxy.fireReturnOperation(args);
				this.opBizRuleService.fireReturnOperation(args);
				getOperateLog().endMothed("fireReturnOperation()", null);

				getOperateLog().endMothed("execute(dataEntities)", null);
				getOperateLog().finish(this.billEntityType.getName(), this.operationKey,
						this.getClass().getSimpleName(), this.getOperationResult());

				// 未开启详细日志时输出简洁日志
				if (!getOperateLog().isWriteLog()) {
					log.info(buildOpResultLog(dataEntities, operationResult));
				}
			}
			getOperateLog().info(ResManager.loadKDString("操作结束，准备返回", "EntityOperateService_1", BOS_MSERVICE_OPERATION, new Object[0]));
			// Sub-operation messages and ids are merged only after the main result is complete.
			if (subOpNotNull) {
				this.operationResult.mergeSubOpResult(subOpResult);
			}
			return this.operationResult;
		}
	}

	/**
	 * The archive route stays mapped only while doExcete runs. An asynchronous-executor exception
	 * is not rethrown: its sponsor and interaction context go to the result, and excute returns
	 * normally.
	 */
	private void doExecuteByRoute() throws Exception {
		try {
			try (ArchiveRoute mr = ArchiveRoute.mapRoute(getOption().getVariableValue("routeKey", ""),
					getOption().getVariableValue("ArchiveKey", ""))) {
				doExcete();
			}
		} catch (KDOpAsynExecutorException exp) {
			getOperateLog().info("EntityOperateService.excute: KDOpAsynExecutorException");
			this.getOperationResult().setSponsor(exp.getSponsor());
			this.getOperationResult().setInteractionContext(exp.getInteractionContext());
		}
	}

	/**
	 * Releases intent locks, then data mutex locks, then facade resources; on the excute(ids) path
	 * it runs twice, once in the finally block of each excute overload.
	 */
	protected void release() {
		releaseIntentLock();
		releaseDataMutex();

		// 释放资源
		this.facade.afterRelease();
	}

	/**
	 * 解锁并打印日志
	 */
	private void releaseDataMutex() {
		getOperateLog().info(ResManager.loadKDString("操作完毕，释放网控", "EntityOperateService_2", BOS_MSERVICE_OPERATION, new Object[0]));
		getOperateLog().beginMothed("releaseDataMutex()", null);
		MutexValidator.batchRelease(this.billEntityType.getName(), this.operationKey, operationContext);
		getOperateLog().endMothed("releaseDataMutex()", null);
	}

	/**
	 * 申请网控锁，返回申请成功的id
	 *
	 * @param ids
	 */
	private Object[] requireDataMutex(final Object[] ids) {
		// When the mutex service returns no map or an empty one, every id passes unchanged;
		// otherwise an id fails only when its string key has a result that is not successful.
		Map<String, DataMutexResult> dataMutexResults = MutexValidator.batchRequire(this.billEntityType.getName(),
				this.operationKey, ids, operationContext, this.getOption());
		if ((dataMutexResults != null) && (!dataMutexResults.isEmpty())) {
			List<Object> passIds = new ArrayList<>(ids.length);
			List<Object> failIds = new ArrayList<>(ids.length);
			// Failed ids are converted to the primary key's database type so the query filter and
			// the bill-number map use the same key type.
			int dbType = this.billEntityType.getPrimaryKey().getDbType();

			for (Object id : ids) {
				// Null ids are dropped from both lists, so the returned array can be shorter than
				// the input even when every lock succeeds.
				if (id != null) {
					String idStr = String.valueOf(id);
					DataMutexResult dataMutexResult = dataMutexResults.get(idStr);
					if ((dataMutexResult != null) && (!dataMutexResult.isSuccess())) {
						failIds.add(DbTypeConverter.safeConvert(dbType, id));
					} else {
						passIds.add(id);
					}
				}
			}

			if (!failIds.isEmpty()) {
				Map<Object, String> billNos = new HashMap<>(failIds.size());
				String billNoFldKey = "";
				String pkFldKey = "";
				// Bill numbers can only be looked up for bill types, so other entity types get
				// error messages without a number prefix.
				if (this.billEntityType instanceof BillEntityType) {
					billNoFldKey = ((BillEntityType) this.billEntityType).getBillNo();
					pkFldKey = this.billEntityType.getPrimaryKey().getName();
				}
				if (StringUtils.isNotBlank(pkFldKey) && StringUtils.isNotBlank(billNoFldKey)) {
					QFilter[] filters = new QFilter[1];
					filters[0] = new QFilter(this.billEntityType.getPrimaryKey().getName(), "in", failIds);
					DynamicObjectCollection objs = QueryServiceHelper.query(this.billEntityType.getName(),
							pkFldKey + "," + billNoFldKey, filters);
					for (DynamicObject obj : objs) {
						Object id = obj.get(pkFldKey);
						String billNo = obj.getString(billNoFldKey);
						billNos.put(id, billNo);
					}
				}
				// Each failure adds one fatal validation error with a message of the form
				// "BILL-001：lock message"; for ids [1,2,3] where only 2 fails, [1,3] is returned
				// with one error.
				for (Object id : failIds) {
					DataMutexResult dataMutexResult = dataMutexResults.get(String.valueOf(id));
					if (dataMutexResult != null) {
						String billNo = billNos.get(id);
						String msg = "";
						if (StringUtils.isNotBlank(billNo)) {
							msg += billNo + "：";
						}
						msg += dataMutexResult.getMessage();
						operationResult.addErrorInfo(new ValidationErrorInfo("", id, 0, 0, "datamutex", getOpName(), msg, ErrorLevel.FatalError));
					}
				}
			}
			return passIds.toArray();
		}
		return ids;
	}

	/**
	 * Loads the packages for the given ids with only the fields the operation needs and runs them
	 * through excute(dataEntities); requireDataMutex drops ids whose lock fails, and those ids are
	 * never loaded.
	 */
	@Override
	public OperationResult excute(Object[] ids) throws Exception {
		try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_NAME, EXCUTE_IDS, EntityTraceHint.getHintLinkAPM())) {
			setProgressTip(ResManager.loadKDString("读取单据", "EntityOperateService_3", BOS_MSERVICE_OPERATION, new Object[0]));
			getOperateLog().beginMothed(EXCUTE_IDS, null);

			// The bill count reflects all requested ids, including those that later fail the lock.
			operationResult.setBillCount(ids.length);
			Object[] exeIds = requireDataMutex(ids);
			// When every lock failed, the result holds only the mutex errors; an empty input array
			// skips this early return.
			if ((ids.length > 0) && (exeIds.length == 0)) {
				getOperateLog().endMothed(EXCUTE_IDS, "EntityOperateService.excute(ids): data mutex failed, return");
				return operationResult;
			}
			try {
				List<String> fieldKeys = new ArrayList<>();
				try (EntityTraceSpan span2 = EntityTracer.create(SPAN_TYPE_NAME, "preparePropertys")) {
					// Fields are collected by this class first, then the facade, then plugins and
					// rules; plugins receive the original ids, including any that failed the lock.
					preparePropertys(fieldKeys);
					preparePropertys(exeIds, fieldKeys);
					getOperateLog().beginMothed("firePreparePropertys()", null);
					PreparePropertysEventArgs args = new PreparePropertysEventArgs();
					args.setFieldKeys(fieldKeys);
					args.setIds(ids);
					this.plugInProxy.firePreparePropertys(args);
					this.opBizRuleService.firePreparePropertys(args);
					getOperateLog().endMothed("firePreparePropertys()", null);
				}
				// Builds a sub entity type restricted to the collected fields so the loaded
				// packages carry only those properties.
				this.subEntityType = (MainEntityType) EntityMetadataCache.getSubDataEntityType(this.billEntityType.getName(), fieldKeys);

				DynamicObject[] objs = BusinessDataReader.load(exeIds, this.subEntityType, Boolean.TRUE);
				if (getOperateLog().isWriteLog()) {
					StringBuilder sb = new StringBuilder();
					sb.append("EntityOperateService.excute(ids[");
					// Logs at most five ids; with eight ids the text reads "1,2,3,4,5... total 8
					// bills" because index 5 appends the total and breaks.
					for (int i = 0; i < exeIds.length; i++) {
						if (i <= 5) {
							if (i >= 5) {
								sb.append("... total ").append(exeIds.length).append(" bills");
								break;
							}
							if (i > 0) {
								sb.append(",");
							}
							sb.append(String.valueOf(exeIds[i]));
						}
					}
					sb.append("]): ");
					sb.append("get ").append(objs == null ? "0" : String.valueOf(objs.length)).append(" bills, ");
					sb.append("fields: ").append(String.join(",", new HashSet<>(fieldKeys)));
					getOperateLog().endMothed(EXCUTE_IDS, sb.toString());
				}
				// Loading nothing is treated as data deleted by someone else and fails the whole
				// call.
				if ((objs == null) || (objs.length == 0)) {
					getOperateLog().endMothed(EXCUTE_IDS, "EntityOperateService.excute(ids): load bill failed, return");
					throw new KDBizException(BosErrorCode.operationFailed, ResManager.loadKDString("数据已不存在，请刷新页面。", "EntityOperateService_19", BOS_MSERVICE_OPERATION, new Object[0]));
				}
				if (span.isRealtime()) {
					span.addLocaleTag("dataEntities", objs);
				}
				
				// setDataEntities rebuilds the row set for the loaded packages, and the context
				// gets the same array.
				setDataEntities(objs);
				this.operationContext.setDataEntities(this.dataEntities);
				// Marks the nested call so excute(dataEntities) skips the sub-operation step.
				this.option.setVariableValue("isExcuteByIds", "true");
				excute(dataEntities);
			} finally {
				release();
			}
			// Compares the locked ids with what was actually loaded, so ids whose records are gone
			// show up as errors.
			notExistRecords(exeIds, dataEntities);
			return operationResult;
		}
	}

	/**
	 * 执行操作过程
	 */
	private void doExcete() throws Exception {
		// A successful facade result with code 6 ends the run before validation; any other code, a
		// failure or a null result continues.
		try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_NAME, "doExcete", EntityTraceHint.getHintLinkAPM())) {
			FacadeResult beforeResult = this.facade.beforeDoExecute(this, this.operateMetaMap, getOption(), getOperateLog(), this.dataEntities,
					getBillEntityType(), this.subEntityType, this.invokeByIds, this.operationResult, this.operationKey);
			if (beforeResult != null && beforeResult.isSuccess()) {
				switch (beforeResult.getCode()) {
				case 6:
					return;
				default:
					break;
				}
			}
			String methodName = "doExcete()";
			getOperateLog().beginMothed(methodName, "EntityOperateService.doExcete() begin.");
			// Cleared so a second run on the same instance does not report the previous run's
			// successes.
			if (this._successDataEntities != null) {
				this._successDataEntities.clear();
			}

			// On the direct data path no trimmed type was built, so the full type stands in for
			// it.
			if (this.subEntityType == null) {
				this.subEntityType = this.billEntityType;
			}

			this.plugInProxy.setSubEntityType(this.subEntityType);
			this.opBizRuleService.setSubEntityType(this.subEntityType);

			getOperateLog().beginMothed("fireInitializeOperationResult()", null);
			this.plugInProxy.fireInitializeOperationResult(this.operationResult);
			this.opBizRuleService.fireInitializeOperationResult(this.operationResult);
			getOperateLog().endMothed("fireInitializeOperationResult()", null);

			getOperateLog().info(ResManager.loadKDString("执行校验器", "EntityOperateService_5", BOS_MSERVICE_OPERATION, new Object[0]));
			// 带校验
			List<ExtendedDataEntity> validExtendedDataRows = new ArrayList<>();
			// Validation failure, no passing rows, or the onlyvalidate option ends the run here
			// with the result already filled.
			try (EntityTraceSpan span2 = EntityTracer.create(SPAN_TYPE_NAME, "validate", EntityTraceHint.getHintLinkAPM())) {
				if (!validate(validExtendedDataRows)) {
					getOperateLog().endMothed(methodName, "EntityOperateService.doExcete(): validate = false, return");
					return;
				}
				if (Boolean.parseBoolean(this.getOption().getVariableValue("onlyvalidate", "false"))) {
					getOperateLog().endMothed(methodName,
							"EntityOperateService.doExcete(): onlyvalidate = false, return");
					return;
				}
			}

			getOperateLog().info(
					ResManager.loadKDString("校验完毕，开始写库之前的数据准备", "EntityOperateService_6", BOS_MSERVICE_OPERATION, new Object[0]));
			getOperateLog().beginMothed("fireBeforeExecuteOperationTransaction()", null);
			// Plugins get the passing rows and may cancel the run or change the row list.
			BeforeOperationArgs e = new BeforeOperationArgs(this.operationKey, validExtendedDataRows);
			fireBeforeExecuteOperationTransaction(e);
			getOperateLog().endMothed("fireBeforeExecuteOperationTransaction()", null);

			// A cancel leaves the result unsuccessful; the plugin's own message wins, then any
			// message already on the result, then a generic text.
			if (e.cancel) {
				this.operationResult.setSuccess(false);
				if (StringUtils.isNotBlank(e.getCancelMessage())) {
					this.operationResult.setMessage(e.getCancelMessage());
				} else if (StringUtils.isBlank(operationResult.getMessage())) {
					this.operationResult.setMessage(ResManager.loadKDString(
							"未知插件在BeforeExecuteOperationTransaction事件中，取消了操作",
							"EntityOperateService_7", BOS_MSERVICE_OPERATION, new Object[0]));
				}
				getOperateLog().endMothed(methodName, String.format(
						"EntityOperateService.doExcete(): %s set cancel, return",
						StringUtils.isBlank(e.getCancelPlugName()) ? "plug" : e.getCancelPlugName()));
				return;
			}
			// Taken from the args after the event, so rows that plugins removed or added are
			// honoured.
			DynamicObject[] successObjs = getSuccessObjs(e.getValidExtDataEntities());
			
			// A successful facade result with code 6 stops before the transaction; other codes
			// continue.
			FacadeResult result = this.facade.doExecute(this, this.option, this.getOperateLog(), this.dataEntities, getBillEntityType(), this.invokeByIds, this.operationResult, operationKey);
			if ( result != null && result.isSuccess()) {
				switch (result.getCode()) {
				default:
					break;
				case 6:
					return;
				}
			}
		
			try (EntityTraceSpan span3 = EntityTracer.create(SPAN_TYPE_NAME, "beforeCallOperationTransaction")) {
				beforeCallOperationTransaction(successObjs);
			}

			// The dirty-field manager is primed with the packages about to be written, before the
			// transaction; writeAuditLog later reads modified fields from it, so skipping this
			// leaves audit logs without content.
			if (!cancelWriteLog()) {
				getBizModifyDirtyManager().init(subEntityType, successObjs, this.operationKey);
			}

			try (EntityTraceSpan span4 = EntityTracer.create(SPAN_TYPE_NAME, "callOperationTransaction", EntityTraceHint.getHintLinkAPM())) {
				callOperationTransaction(successObjs);
			}

			try (EntityTraceSpan span5 = EntityTracer.create(SPAN_TYPE_NAME, "afterCallOperationTransaction", EntityTraceHint.getHintLinkAPM())) {
				afterCallOperationTransaction(successObjs);
			}
		
			getOperateLog().info(ResManager.loadKDString("事务结束，开始执行插件 AfterExecuteOperationTransaction 事件", "EntityOperateService_8", BOS_MSERVICE_OPERATION,
					new Object[0]));
			getOperateLog().beginMothed("fireAfterExecuteOperationTransaction()", null);
			
			// After-transaction plugins see only the packages the transaction actually wrote, not
			// the ones validated.
			AfterOperationArgs ea = new AfterOperationArgs(this.operationKey, validExtendedDataRows);
			successObjs = new DynamicObject[_successDataEntities.size()];
			ea.setDataEntities(_successDataEntities.toArray(successObjs));
			
			// 按参数决定是否把事务后插件的异常包装为 KDAfterExecuteOperationException 抛出
			try {
				this.opBizRuleService.fireAfterExecuteOperationTransaction(ea);
				this.plugInProxy.fireAfterExecuteOperationTransaction(ea);
			} catch (RuntimeException acceptedException) {
				if ("true".equals(getOption().getVariableValue("bos.catch_after_execute_operation_transaction_exception", "false"))) {
					throw new KDAfterExecuteOperationException(BosErrorCode.operationFailed, "", acceptedException);
				}
				throw acceptedException;
			}
			
			getOperateLog().endMothed("fireAfterExecuteOperationTransaction()", null);
			// Tasks run last, after the transaction and the after-transaction events, with the
			// written packages.
			try (EntityTraceSpan span5 = EntityTracer.create(SPAN_TYPE_NAME, "callOperationTask", EntityTraceHint.getHintLinkAPM())) {
				callOperationTask(successObjs);
			}
			
			getOperateLog().endMothed(methodName, null);
		}

	}

	/**
	 * 收集不在签名结果中的数据提示信息
	 */
	private String collectUnSignData(DynamicObject[] successObjs, Map<Object, Object> clearTexts) {
		// Adds one "id:…" notice for each package whose primary key is not a key of clearTexts;
		// with keys {1} and packages 1 and 2, only id 2 is listed.
		StringBuilder sb = new StringBuilder();
		Set<Object> signKeys = clearTexts.keySet();
		for (DynamicObject obj : successObjs) {
			// 取主键
			Object pkId = obj.getPkValue();
			if (!signKeys.contains(pkId)) {
				sb.append("id:").append(pkId).append(ResManager.loadKDString("   error:所在组织不在受控范围！   ", "EntityOperateService_10", BOS_MSERVICE_OPERATION, new Object[0]));
			}
		}
		return sb.toString();
	}

	/**
	 * 实体内校验
	 *
	 * @param validExtendedDataRows
	 * @return 操作是否可以继续
	 */
	protected boolean validate(List<ExtendedDataEntity> validExtendedDataRows) {
		// Returns false when bill-level validation stops the run or when no head row passed. An
		// interaction exception becomes an interaction request on the result unless
		// ignoreinteraction is true, in which case it propagates.
		String methodName = "validate(validExtendedDataRows)";
		getOperateLog().beginMothed(methodName, null);

		try {
			if (!validate()) {
				// The log is written here because doExcete returns right after a false result, so
				// the success and error log would otherwise be skipped.
				writeLogWithoutError(operationResult);
				getOperateLog().endMothed(methodName, null);
				return false;
			}
			addValidExtendedDataRows(validExtendedDataRows);
			if (validExtendedDataRows.isEmpty()) {
				getOperateLog().endMothed(methodName,
						"EntityOperateService.validate: no pass bills. return false");
				return false;
			}
		} catch (KDInteractionException ex) {
			// 设置了忽略交互时直接抛出，否则记录交互信息并中止
			if (Boolean.parseBoolean(getOption().getVariableValue("ignoreinteraction", String.valueOf(false)))) {
				throw ex;
			}
			this.getOperationResult().setSuccess(false);
			this.getOperationResult().setSponsor(ex.getSponsor());
			this.getOperationResult().setInteractionContext(ex.getInteractionContext());
			// Interaction requests are not written to the app log, because the user will answer
			// and the operation will run again.
			this.getOperationResult().setCancelWriteLog(true);

			getOperateLog().endMothed(methodName, "EntityOperateService.validate: KDInteractionException");

			return false;
		}

		getOperateLog().endMothed(methodName, null);
		return true;
	}

	/**
	 * 单据级校验
	 *
	 * @return 操作是否可以继续
	 */
	protected boolean validate() {
		// Runs every validator, optionally drops warnings, and decides whether errors stop the
		// whole batch or only the failing rows.
		getOperateLog().beginMothed(VALIDATE, null);
		ValidateResultCollection resultCollection = tryValidate();
		// 是否忽略交互校验和警告信息
		boolean ignoreInteraction = Boolean
				.parseBoolean(this.option.getVariableValue("ignoreinteraction", String.valueOf(false)));
		boolean ignoreWarn = Boolean.parseBoolean(this.option.getVariableValue("ignorewarn", String.valueOf(false)));
		// 忽略交互或者警告信息时，移除警告级别的提示
		if ((!ignoreInteraction) && (!ignoreWarn)) {
			for (ValidateResult result : resultCollection.getValidateErrors()) {
				if (result.getFeedbackCusOpData() != null) {
					this.operationResult.getCustomData().putAll(result.getFeedbackCusOpData());
				}
			}
		} else {
			for (ValidateResult validateResult : resultCollection.getValidateErrors()) {
				if (validateResult.getFeedbackCusOpData() != null) {
					operationResult.getCustomData().putAll(validateResult.getFeedbackCusOpData());
				}
				// 移除警告级别的提示，只保留错误信息
				for (int i = validateResult.getAllErrorInfo().size() -1; i >= 0; i--) {
					OperateErrorInfo errorInfo = validateResult.getAllErrorInfo().get(i);
					if (errorInfo.getLevel() == ErrorLevel.Warning) {
						validateResult.getAllErrorInfo().remove(i);
					}
				}
			}
		}

		// Errors make the result unsuccessful, but without strictvalidation the run continues and
		// addValidExtendedDataRows later skips only the failing rows.
		if (resultCollection.errorSize( true) > 0) {
			this.operationResult.setValidateResult(resultCollection);
			this.operationResult.setSuccess(false);
			this.operationResult.setMessage(
					ResManager.loadKDString("数据校验发现错误。", "EntityOperateService_11", BOS_MSERVICE_OPERATION, new Object[0]));
			// Prompt fields move to the operation result and are cleared on the validate result so
			// they are not reported twice.
			for (ValidateResult validateResult : resultCollection.getValidateErrors()) {
				operationResult.addPromptField(validateResult.getPromptField());
				validateResult.getPromptField().clear();
			}
			if (getStrictValidation().booleanValue()) {
				getOperateLog().endMothed(VALIDATE, "EntityOperateService.validate: isStrictValidation, return false");
				return false;
			}
		}

		// 所有错误级别为Warn，返回false
		if ((!ignoreInteraction) && (!ignoreWarn)) {
			int warnInfoCount = 0;
			List<IOperateInfo> allOpInfo = operationResult.getAllErrorOrValidateInfo();
			for (IOperateInfo info : allOpInfo) {
				if (info instanceof OperateErrorInfo) {
					OperateErrorInfo errorInfo = (OperateErrorInfo) info;
					if (errorInfo.getLevel() == ErrorLevel.Warning) {
						warnInfoCount++;
					}
				}
			}
			if ((warnInfoCount > 0) && (warnInfoCount == allOpInfo.size())) {
				getOperateLog().endMothed(VALIDATE, "EntityOperateService.validate: all is warn messages, return false");
				return false;
			}
		}
		getOperateLog().endMothed(VALIDATE, null);
		return true;
	}

	/**
	 * Collects the head rows whose data index has no validation error; with three packages and an
	 * error on index 1, rows 0 and 2 are added.
	 */
	protected void addValidExtendedDataRows(List<ExtendedDataEntity> validExtendedDataRows) {

		// When the error count equals the package count no row can pass, so the scan is skipped.
		if (this.operationResult.getValidateResult().errorSize() == this.dataEntities.length) {
			return;
		}

		String headEntityKey = this.billEntityType.getName();
		for (ExtendedDataEntity dataRow : this.extendDataEntitySet.FindByEntityKey(headEntityKey)) {
			int dataIndex = dataRow.getDataEntityIndex();
			if (!this.operationResult.getValidateResult().getErrorDataIndexs().contains(dataIndex)) {
				validExtendedDataRows.add(dataRow);
			}
		}
	}

	/**
	 * Unwraps the rows into packages in the same order.
	 */
	protected DynamicObject[] getSuccessObjs(List<ExtendedDataEntity> validExtendedDataRows) {
		List<DynamicObject> list = new ArrayList<>(validExtendedDataRows.size());
		for (ExtendedDataEntity row : validExtendedDataRows) {
			list.add(row.getDataEntity());
		}

		return list.toArray(new DynamicObject[list.size()]);
	}

	protected void beforeCallOperationTransaction(DynamicObject[] objs) {
		this.facade.beforeCallOperationTransaction(this, objs);
	}

	/**
	 * Notifies the facade and writes a commit line to the operate log; no method in this class
	 * calls it.
	 */
	protected void commit(DynamicObject[] objs) {
		this.facade.afterCommit(this, objs);
		getOperateLog().info("TX.commit " + getBillEntityType().getName() + "." + this.operationKey);
	}

	protected void afterCallOperationTransaction(DynamicObject[] objs) {
		this.facade.afterCallOperationTransaction(this, objs);
	}

	/**
	 * 调用事务
	 *
	 * @param objs
	 */
	protected void callOperationTransaction(DynamicObject[] objs) throws Exception {
		// Nothing to write means no transaction is opened.
		if ((objs == null) || (objs.length <= 0)) {
			return;
		}

		getOperateLog().info(ResManager.loadKDString("开始启动事务，准备写入数据库", "EntityOperateService_12", BOS_MSERVICE_OPERATION, new Object[0]));
		String methodName = "callOperationTransaction()";
		getOperateLog().beginMothed(methodName, "EntityOperateService.callOperationTransaction(objs) begin.");

		if (this._successDataEntities == null) {
			this._successDataEntities = new ArrayList<>();
		}

		// Tells the progress proxy that the write phase has started.
		this.progressProxy.setBeginTrans(true);

		// The handle's name combines entity and operation; the commit happens when the handle
		// closes without markRollback, so the commit log line below is written just before that.
		try (TXHandle h = TX.required(this.billEntityType.getName() + "." + this.operationKey)) {
			try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_NAME, "TX.required")) {
				// Registered before any work so the listener can act on this transaction's commit
				// with the same packages.
				TX.addCommitListener(new OpTXCommitListener(this, objs));
				
				getOperateLog().info("EntityOperateService.callOperationTransaction: TX.required " + getBillEntityType().getName() + "." + this.operationKey);

				try {
					DynamicObject[] successObjs = callOperation(objs);
					// Every package callOperation returns counts as a success, both in
					// _successDataEntities and in the result's success ids.
					for (DynamicObject obj : successObjs) {
						_successDataEntities.add(obj);
						this.operationResult.addSuccessPkId(obj.getPkValue());
					}
				} catch (OperationException ex) {
					getOperateLog().endMothed(methodName,
							"EntityOperateService.callOperationTransaction: OperationException, TX.markRollback "
									+ getBillEntityType().getName() + "." + this.operationKey);
					h.markRollback();
					rollback(objs, ex);

					OperateErrorInfo errInfo = new OperateErrorInfo("", ErrorLevel.FatalError, ex.getPkValue());
					errInfo.setTitle(ex.getTitle());
					errInfo.setMessage(ex.getMessage());
					this.operationResult.addErrorInfo(errInfo);
					return;
				} catch (KDInteractionException ex) {
					getOperateLog().endMothed(methodName,
							"EntityOperateService.callOperationTransaction:KDInteractionException, TX.markRollback "
									+ getBillEntityType().getName() + "." + this.operationKey);
					h.markRollback();
					rollback(objs, ex);

					if (Boolean.parseBoolean(getOption().getVariableValue("ignoreinteraction", String.valueOf(false)))) {
						throw ex;
					}
					this.getOperationResult().setSuccess(false);
					this.getOperationResult().setSponsor(ex.getSponsor());
					this.getOperationResult().setInteractionContext(ex.getInteractionContext());
					this.getOperationResult().setCancelWriteLog(true);
					return;
				} catch (Exception ex) {
					getOperateLog().endMothed(methodName,
							"EntityOperateService.callOperationTransaction:Exception, TX.markRollback "
									+ getBillEntityType().getName() + "." + this.operationKey);
					h.markRollback();
					rollback(objs, ex);
					log.error(ex);
					throw ex;
				} catch (Throwable ex) {
					getOperateLog().endMothed(methodName,
							"EntityOperateService.callOperationTransaction:Exception, TX.markRollback "
									+ getBillEntityType().getName() + "." + this.operationKey);
					h.markRollback();
					rollback(objs, null);
					log.error(ex);
					throw ex;
				}

				getOperateLog().info("EntityOperateService.callOperationTransaction: TX.commit " + getBillEntityType().getName() + "." + this.operationKey);
			}
		}
		getOperateLog().endMothed(methodName, null);
	}

	/**
	 * Rule actions hear about the rollback before plugins, and the facade hears last.
	 */
	protected void rollback(DynamicObject[] objs, Exception ex) {
		try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_NAME, "rollback")) {
			getOperateLog().beginMothed("rollback()", null);
			getOperateLog().beginMothed("fireRollbackOperation()", null);
			RollbackOperationArgs args = new RollbackOperationArgs(objs);

			this.opBizRuleService.fireRollbackOperation(args);
			
			this.plugInProxy.fireRollbackOperation(args);
			
			
			getOperateLog().endMothed("fireRollbackOperation()", null);
			this.facade.afterRollback(this, objs, ex);
			getOperateLog().endMothed("rollback()", null);
		}
	}

	/**
	 * 调用操作
	 *
	 * @param objs
	 * @return dataEntities成功执行的数据行，造成事务中断的异常不被捕获
	 */
	protected DynamicObject[] callOperation(DynamicObject[] objs) {
		// Plugins may replace the package list in the begin event. cancelOperation skips
		// beforeInvokeFormBusiness and the write, while CancelFormService skips both form business
		// hooks; an empty list skips all of them.
		getOperateLog().beginMothed("callOperation(objs)", "EntityOperateService.callOperation() begin.");
		DynamicObject[] successObjs = objs;

		getOperateLog().beginMothed("fireBeginOperationTransaction()", null);
		BeginOperationTransactionArgs be = new BeginOperationTransactionArgs(this.operationKey, objs);
		// Both cancel flags are cleared before plugins run, so only the current event can set
		// them.
		be.CancelFormService = false;
		be.cancelOperation = false;
		this.plugInProxy.fireBeginOperationTransaction(be);
		this.opBizRuleService.fireBeginOperationTransaction(be);
		getOperateLog().endMothed("fireBeginOperationTransaction()", null);

		successObjs = be.getDataEntities();
		if ((!be.cancelOperation) && (successObjs.length > 0)) {
			beforeInvokeFormBusiness(successObjs);
		}

		if ((!be.CancelFormService) && (successObjs.length > 0)) {
			invokeFormBusiness(successObjs, 0);
		}

		if ((!be.cancelOperation) && (successObjs.length > 0)) {
			getOperateLog()
					.info(ResManager.loadKDString("开始写入数据库", "EntityOperateService_13", BOS_MSERVICE_OPERATION, new Object[0]));
			getOperateLog().beginMothed("executeOperate()", "EntityOperateService.executeOperate() begin.");
			getOperateLog().Info(successObjs[0]);
			this.facade.beforeExecuteOperate(this, successObjs);
			executeOperate(successObjs);
			this.facade.afterExecuteOperate(this, successObjs);
			getOperateLog().endMothed("executeOperate()", "EntityOperateService.executeOperate() end.");
		}

		if ((!be.CancelFormService) && (successObjs.length > 0)) {
			invokeFormBusiness(successObjs, 1);
		}

		getOperateLog()
				.info(ResManager.loadKDString("写库完毕，准备提交事务", "EntityOperateService_14", BOS_MSERVICE_OPERATION, new Object[0]));
		getOperateLog().beginMothed("fireEndOperationTransaction()", null);
		// The end event reaches rule actions before plugins, the reverse of the begin event.
		EndOperationTransactionArgs ae = new EndOperationTransactionArgs(this.operationKey, successObjs);
		this.opBizRuleService.fireEndOperationTransaction(ae);
		
		this.plugInProxy.fireEndOperationTransaction(ae);
		
		
		getOperateLog().endMothed("fireEndOperationTransaction()", null);
		this.facade.callOperation(this, this.billEntityType, successObjs, getOperateLog(), getOption(), operationKey);
		getOperateLog().endMothed("callOperation(objs)", null);
		return successObjs;
	}

	/**
	 * Subclasses write the data here inside the transaction; throwing OperationException rolls the
	 * batch back and records a fatal error instead of failing the call.
	 */
	protected abstract void executeOperate(DynamicObject[] objs);

	/**
	 * Empty hook; callOperation calls it before the write unless plugins cancelled the operation.
	 */
	@Deprecated
	protected void beforeInvokeFormBusiness(DynamicObject[] dataEntities) {
	}

	/**
	 * Empty hook; callOperation calls it with action point 0 before the write and 1 after it,
	 * unless plugins cancelled form service.
	 */
	@Deprecated
	protected void invokeFormBusiness(DynamicObject[] objs, int actionPoint) {
	}

	/**
	 * <p> 收集执行操作需要加载的字段，也提供给插件 </p>
	 */
	protected void preparePropertys(List<String> fieldKeys) {
		// Appends the fields the operation needs to read; keys may repeat, and the ids path later
		// loads a sub type built from this list.
		getOperateLog().beginMothed("preparePropertys(fieldKeys)", null);

		// Basedata needs its number and name fields, and bills need the bill-number field, for
		// messages and logs.
		if (this.billEntityType instanceof BasedataEntityType) {
			String numberKey = ((BasedataEntityType) this.billEntityType).getNumberProperty();
			String nameKey = ((BasedataEntityType) this.billEntityType).getNameProperty();
			if (StringUtils.isNotBlank(numberKey)) {
				fieldKeys.add(numberKey);
			}
			if (StringUtils.isNotBlank(nameKey)) {
				fieldKeys.add(nameKey);
			}
		} else if (this.billEntityType instanceof BillEntityType) {
			String billNoFieldKey = ((BillEntityType) this.billEntityType).getBillNo();
			if (StringUtils.isNotBlank(billNoFieldKey)) {
				fieldKeys.add(billNoFieldKey);
			}
		}

		// Calling getValidationService here builds every validator; permission validators get a
		// permission-entity context, the rest a normal one, and each adds its own fields.
		ValidationService service = getValidationService();
		if (!service.getValidators().isEmpty()) {
			List<Map<String, Object>> validationMeta = (List<Map<String, Object>>) this.operateMetaMap
					.get(VALIDATIONS);

			for (AbstractValidator validator : service.getValidators()) {
				ValidateContext validateContext;
				if ((!(validator instanceof FunctionPermValidator))
						&& (!(validator instanceof SpecialDataPermValidator))) {
					validateContext = createValidateContext(validationMeta);
				} else {
					validateContext = createPermissionEntityValidateContext(validationMeta);
				}
				validator.setValidateContext(validateContext);
				fieldKeys.addAll(validator.preparePropertys());
			}
		}

		// 业务规则的前置条件
		for (IOperationServicePlugIn plugIn : opBizRuleService.getPlugIns()) {
			if (plugIn instanceof AbstractOpBizRuleAction) {
				AbstractOpBizRuleAction opBizRuleAction = (AbstractOpBizRuleAction) plugIn;
				if (opBizRuleAction.getBizRule() != null
						&& StringUtils.isNotBlank(opBizRuleAction.getBizRule().getPrecondition())) {
					getReferenceFields(opBizRuleAction.getBizRule().getPrecondition(), fieldKeys);
				}
			}
		}

		@SuppressWarnings("unchecked")
		HashMap<String, Object> parameter = (HashMap<String, Object>) operateMetaMap.get("parameter");
		String statusKey = null;
		if (parameter != null) {
			statusKey = (String) parameter.get("statusProp");
			String statusVal = (String) parameter.get("value");
			IDataEntityProperty statusProperty = billEntityType.findProperty(statusKey);
			if (statusProperty != null) {
				fieldKeys.add(statusKey);
				if (statusProperty instanceof BillStatusProp && StringUtils.isNotBlank(statusVal)) {
					BillStatusProp.StatusItemPro itemPro = ((BillStatusProp) statusProperty).getStatusItem(statusVal);
					if (itemPro != null) {
						if (StringUtils.isNotBlank(itemPro.getOperationerKey())) {
							fieldKeys.add(itemPro.getOperationerKey());
						}
						if (StringUtils.isNotBlank(itemPro.getOperationDateKey())) {
							fieldKeys.add(itemPro.getOperationDateKey());
						}
					}
				}
			}
		}

		// 业务实体的主组织属性名称
		String mainOrgPropName = new BaseDataServiceHelper()
				.getVerifyOrgPropertyName(getBillEntityType().getName(), this.operationKey);
		if ((mainOrgPropName == null) || (mainOrgPropName.trim().length() == 0)) {
			mainOrgPropName = getBillEntityType().getMainOrg();
		}
		if (mainOrgPropName != null) {
			fieldKeys.add(mainOrgPropName);
		}

		this.facade.afterPreparePropertysFirst(this, this.operateMetaMap, this.subEntityType,
				this.billEntityType.getName(), 0L, getOption(), this.billEntityType, fieldKeys);

		// Type fields are gathered in a separate list and added after the loop, because adding to
		// fieldKeys while iterating it would fail.
		List<String> itemClassTypeFieldKeys = new ArrayList<>();
		for (String fieldKey : fieldKeys) {
			IDataEntityProperty prop = getBillEntityType().findProperty(fieldKey);
			if (prop instanceof ItemClassProp) {
				ItemClassProp itemClassProp = (ItemClassProp) prop;
				itemClassTypeFieldKeys.add(itemClassProp.getTypePropName());
			}
		}
		fieldKeys.addAll(itemClassTypeFieldKeys);

		// 各实体的修改人、修改时间属性
		Map<String, EntityType> entityMap = this.billEntityType.getAllEntities();
		Iterator<Entry<String, EntityType>> entityIte = entityMap.entrySet().iterator();
		while (entityIte.hasNext()) {
			Map.Entry<String, EntityType> entry = entityIte.next();
			EntityType type = entry.getValue();
			Iterator<Entry<String, IDataEntityProperty>> fieldIte = type.getFields().entrySet().iterator();
			while (fieldIte.hasNext()) {
				Map.Entry<String, IDataEntityProperty> fieldEntry = fieldIte.next();
				IDataEntityProperty fieldProp = fieldEntry.getValue();
				if (fieldProp instanceof ModifierProp) {
					fieldKeys.add(fieldProp.getName());
					break;
				}
			}
			IModifyTimeProperty modifyTimeProperty = type.getModifyTimeProperty();
			if (modifyTimeProperty != null) {
				fieldKeys.add(modifyTimeProperty.getName());
			}

		}
		getOperateLog().endMothed("preparePropertys(fieldKeys)", null);
	}

	/**
	 * <p> 读取单据前，补充需要加载的字段 </p>
	 */
	protected void preparePropertys(final Object[] ids, final List<String> fieldKeys) {
		// Hook for the facade to add fields once the ids are known.
		this.facade.afterPreparePropertys(this, ids, fieldKeys);
	}

	/**
	 * 创建操作结果对象，可重写
	 *
	 * @return
	 */
	protected OperationResult createOperationResult() {
		// Sets the bill count when packages are already known; logEnable missing counts as true,
		// so only an explicit false turns off log writing.
		OperationResult result = new OperationResult();
		if (this.dataEntities != null) {
			result.setBillCount(this.dataEntities.length);
		}
		// 未配置 logEnable 时默认记录日志
		Object logEnable = this.operateMetaMap.get("logEnable");
		Boolean logEnableFlag = logEnable == null ? true : (Boolean) logEnable;
		result.setCancelWriteLog(!logEnableFlag.booleanValue());
		return result;
	}

	/**
	 * Same logEnable rule as createOperationResult; without metadata logs stay on.
	 */
	protected boolean cancelWriteLog() {
		if (this.operateMetaMap == null) {
			return false;
		}
		// 未配置 logEnable 时默认记录日志
		Object logEnable = this.operateMetaMap.get("logEnable");
		Boolean logEnableFlag = logEnable == null ? true : (Boolean) logEnable;
		return !logEnableFlag.booleanValue();
	}

	/**
	 * The permission context is set on the service before validation starts, and bill numbers are
	 * copied to the result so messages can name each bill.
	 */
	protected ValidateResultCollection tryValidate() {
		getOperateLog().beginMothed("tryValidate()", "EntityOperateService.tryValidate() begin.");
		List<Map<String, Object>> validationMeta = (List<Map<String, Object>>) this.operateMetaMap.get(VALIDATIONS);
		ValidateContext validateContext = createValidateContext(validationMeta);

		ValidationService service = getValidationService();
		service.setPermessionEntityValidateContext(createPermissionEntityValidateContext(validationMeta));
		operationResult.getBillNos().putAll(buildBillNoMaps());
		getOperateLog().endMothed("tryValidate()", null);

		return service.validate(validateContext);
	}

	/**
	 * 添加默认校验器 1.特殊数据权限控制 2.功能权限控制 3.业务锁网控
	 *
	 * @param validators
	 */
	protected void addDefaultValidator(List<AbstractValidator> validators) {
		// Adds the special data permission, function permission and mutex validators, the
		// bill-exists validator only for the direct data path, then facade validators and the
		// temporary-attachment timeout validator, in that order.
		String entityKey = this.billEntityType.getName();
		String operateName = getOpName();
		String operateType = (String) this.operateMetaMap.get("type");
		SpecialDataPermValidator specDataPermValidator = new SpecialDataPermValidator();
		specDataPermValidator.setEntityKey(entityKey);
		specDataPermValidator.setOperateKey(this.operationKey);
		specDataPermValidator.setOperationName(operateName);
		specDataPermValidator.setOperateType(operateType);
		validators.add(specDataPermValidator);

		FunctionPermValidator funPermValidator = new FunctionPermValidator();
		funPermValidator.setEntityKey(entityKey);
		funPermValidator.setOperateKey(this.operationKey);
		funPermValidator.setOperationName(operateName);
		funPermValidator.setOperateType(operateType);
		validators.add(funPermValidator);

		MutexValidator mutexValidator = new MutexValidator();
		mutexValidator.setOperationCtx(getOperationContext());
		mutexValidator.setEntityKey(entityKey);
		mutexValidator.setOperationName(operateName);
		mutexValidator.setOperateKey(this.operationKey);
		mutexValidator.setOperateType(operateType);
		validators.add(mutexValidator);

		if (!this.invokeByIds) {
			BillExistsValidator billExistsValidator = new BillExistsValidator();
			billExistsValidator.setEntityKey(entityKey);
			billExistsValidator.setOperationName(operateName);
			billExistsValidator.setOperateKey(this.operationKey);
			billExistsValidator.setOperateType(operateType);
			validators.add(billExistsValidator);
		}

		this.facade.addDefaultValidator(validators, this.billEntityType, this.operateMetaMap, operationKey, this,
				getOperateLog());
		
		// 暂存附件超时校验器
		IAttachmentFieldModelProxy attachmentFieldModelProxy = ServiceFactory.getService(IAttachmentFieldModelProxy.class);
		AbstractValidator attValidator = attachmentFieldModelProxy.newTempAttTimeOutValidator();
		attValidator.setEntityKey(entityKey);
		attValidator.setOperationName(operateName);
		attValidator.setOperateKey(this.operationKey);
		attValidator.setOperateType(operateType);
		validators.add(attValidator);
	}

	/**
	 * 获取ValidationService，用于实体内校验
	 */
	private ValidationService getValidationService() {
		// Built only once: default validators, then metadata validators, then any added by rule
		// actions and plugins, who see and may change the same list through the event args.
		if (validationService == null) {
			List<Map<String, Object>> validationMeta = (List<Map<String, Object>>) this.operateMetaMap.get(VALIDATIONS);
			String operateType = (String) this.operateMetaMap.get("type");
			String operateName = getOpName();

			this.validationService = createValidationService();
			this.validationService.setOperateLog(getOperateLog());
			// 准备所有校验器
			List<AbstractValidator> validators = new ArrayList<>();
			// 1.默认校验器
			addDefaultValidator(validators);
			// 2.操作元数据中配置的校验器
			validators.addAll(validationService.buildValidators(validationMeta, operateType, operationKey, operateName));
			// 3.插件中扩展的校验器
			getOperateLog().beginMothed("fireOnAddValidators", null);
			AddValidatorsEventArgs args = new AddValidatorsEventArgs(this.dataEntities, validators);
			this.opBizRuleService.fireOnAddValidators(args);
			this.plugInProxy.fireOnAddValidators(args);
			getOperateLog().endMothed("fireOnAddValidators", null);
			validationService.addAllValidator(args.getValidators());
		}
		return validationService;
	}

	@SuppressWarnings("unchecked")
	private ValidateContext createPermissionEntityValidateContext(List<Map<String, Object>> validationMeta) {
		// With a permissionentityid option, permissions are checked against that entity; otherwise
		// a normal context is used.
		String permissionEntityId = getOption().getVariableValue("permissionentityid", "");
		ValidateContext validateContext;
		if (StringUtils.isNotBlank(permissionEntityId)) {
			validateContext = new PermissionValidateContext(validationMeta, permissionEntityId, this.operationKey,
					this.extendDataEntitySet);
			initValidateContext(validateContext);
		} else {
			validateContext = createValidateContext(validationMeta);
		}
		return validateContext;
	}

	/**
	 * Turns on the must-input check when an enabled MustInput rule has skipMustInput explicitly
	 * false; a missing or true value skips that rule.
	 */
	private void initValidateContext(ValidateContext validateContext) {
		validateContext.setOperateMetaMap(this.operateMetaMap);
		validateContext.setOption(getOption());
		validateContext.setOperateProgress(this.operateProgress);
		validateContext.setFuncLib(getFuncLib());
		String operateType = (String) this.operateMetaMap.get("type");
		String operateName = getOpName();
		validateContext.setOperateType(operateType);
		validateContext.setOperateName(operateName);

		@SuppressWarnings("unchecked")
		ArrayList<Map<String, Object>> validations = (ArrayList<Map<String, Object>>) this.operateMetaMap.get("validations");
		for (Map<String, Object> validation : validations) {
			if (((Boolean) validation.get("enabled")).booleanValue()
					&& ("MustInput".equals(validation.get("ruleType")))) {
				Object skipMustInput = validation.get("skipMustInput");
				if ((skipMustInput == null) || ((Boolean) skipMustInput).booleanValue()) {
					continue;
				}
				validateContext.setCheckMustInput(true);
			}
		}
	}

	private ValidateContext createValidateContext(List<Map<String, Object>> validationMeta) {
		ValidateContext validateContext = new ValidateContext(validationMeta, this.billEntityType.getName(),
				this.operationKey, this.extendDataEntitySet);
		validateContext.setBillEntityType(this.billEntityType);
		validateContext.setSubEntityType(this.subEntityType);
		validateContext.setDataEntityLength(getOperationResult().getBillCount());
		// The validate-prefix event fires only when packages exist; plugins answer first, then
		// rule actions, and the property name they set goes into the context.
		if ((this.dataEntities != null) && (this.dataEntities.length > 0)) {
			ValidatePrefixArgs validatePrefixArgs = new ValidatePrefixArgs();
			this.plugInProxy.fireValidatePrefix(validatePrefixArgs);			
			this.opBizRuleService.fireValidatePrefix(validatePrefixArgs);
			
			validateContext.setValidatePrefix(validatePrefixArgs.getPropName());
		}
		initValidateContext(validateContext);
		return validateContext;
	}

	/**
	 * 创建校验器产生器，可以被继承重写，以便扩展其他校验器
	 *
	 * @return
	 */
	protected ValidationService createValidationService() {
		// Subclasses can return another service to add validators.
		return new ValidationService(this.operationContext.getEntityTypeId());
	}

	/**
	 * An interaction exception cancels the operation through beforeArgs instead of propagating,
	 * unless ignoreinteraction is true.
	 */
	private void fireBeforeExecuteOperationTransaction(BeforeOperationArgs beforeArgs) {
		try {
			this.plugInProxy.fireBeforeExecuteOperationTransaction(beforeArgs);
			this.opBizRuleService.fireBeforeExecuteOperationTransaction(beforeArgs);
		} catch (KDInteractionException ex) {
			// 设置了忽略交互时直接抛出，否则取消操作
			if (Boolean.parseBoolean(getOption().getVariableValue("ignoreinteraction", String.valueOf(false)))) {
				throw ex;
			}
			this.getOperationResult().setSuccess(false);
			this.getOperationResult().setSponsor(ex.getSponsor());
			this.getOperationResult().setInteractionContext(ex.getInteractionContext());
			this.getOperationResult().setCancelWriteLog(true);

			beforeArgs.cancel = true;
		}

	}
	
	/**
	 * 事务结束后执行已注册的操作任务
	 * 
	 * @param objs
	 */
	private void callOperationTask(DynamicObject[] objs) {
		// Each task runs in its own trace span; an exception from one stops the tasks after it and
		// propagates.
		for(IOperationTask operationTask : operationTasks) {
			try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_MSTASK, operationTask.getClass().getSimpleName() + "#execute")) {
				getOperateLog().beginMothed("Task." + operationTask.getClass().getSimpleName() + ".execute()", null);
				operationTask.execute(getOperationContext(), objs, getOperationResult());
				getOperateLog().endMothed("Task." + operationTask.getClass().getSimpleName() + ".execute()", null);
			}
		}
	}
	
	/**
	 * 返回已注册的事务操作列表
	 * @return
	 */
	private List<IOperationTask> getOperationTask() {
		// The try block wraps the whole loop, so a class that fails to load or construct ends
		// loading, and only the tasks added before it run.
		Map<String,String> taskDefs = OpBizRuleTypeLoader.loadOperationTask();
		List<IOperationTask> list = new ArrayList<IOperationTask>();
		if(taskDefs != null) {
			try {
				for(Entry<String, String> taskDef : taskDefs.entrySet()) {
					Class<?> cls = TypesContainer.getOrRegister(taskDef.getValue());
					IOperationTask task = (IOperationTask)TypesContainer.createInstance(cls);
					list.add(task);
				}
			} catch (Exception e) {
				log.error(e);
			}
		}
		
		return list;
	}

	/**
	 * 选定的单据中有不存在的数据时，记录错误信息
	 * 
	 * @param ids
	 * @param dataEntities
	 */
	private void notExistRecords(Object[] ids, DynamicObject[] dataEntities) {
		// Reports ids that were locked but not loaded; for ids [1,2,0,3] with loaded keys 1 and 3,
		// only "2" counts, because "0" and blank ids are skipped.
		if (dataEntities.length < ids.length) {
			Set<String> objIds = new HashSet<>(dataEntities.length);
			for (DynamicObject obj : dataEntities) {
				objIds.add(String.valueOf(obj.getPkValue()));
			}
			Map<String,Object> notExistIdMap = new HashMap<>(ids.length);
			for (Object id : ids) {
				// 根据ID若无法筛选单据，且ID不是0也不为空，则说明id对应单据不存在
				String idString = String.valueOf(id);
				if (!StringUtils.isBlank(idString) && !StringUtils.equals("0", idString) && !objIds.contains(idString)) {
					notExistIdMap.put(idString, id);
				}
			}
			// 进行错误收集
			if (!notExistIdMap.isEmpty()) {
				String message = String.format(
						ResManager.loadKDString("有%s条数据不存在。", "EntityOperateService_21", BOS_MSERVICE_OPERATION, new Object[0]),
						notExistIdMap.size());
				operationResult.addErrorInfo(
						new ValidationErrorInfo("", "", 0, 0, "notExistRecords", "", message, ErrorLevel.Error));
				// 移除要操作成功的id,便于上层可以区分成功和失败数量
				operationResult.removeSuccessPkIds(new ArrayList<>(notExistIdMap.values()));
				getOperateLog().info("not exist ids:" + String.join(",", notExistIdMap.keySet()));
			}
		}
	}

	/**
	 * 根据前置条件提取业务规则及相关联的变量字段字段
	 */
	private void getReferenceFields(String preCondition, List<String> fieldKeys) {
		// Adds each variable of the expression only once.
		if (StringUtils.isNotBlank(preCondition)) {
			String[] keyList = CalcExprParser.getExprVariables(preCondition);
			for(String p : keyList) {
				if(!fieldKeys.contains(p)) {
					fieldKeys.add(p);
				}
			}
		}
	}

	private ICodeRuleService getCodeRuleService() {

		return ServiceFactory.getService(ICodeRuleService.class);
	}

	/**
	 * Empty hook kept for subclasses; the batch overload does the work.
	 */
	@Deprecated
	protected void recycleNumber(DynamicObject obj) {
	}

	/**
	 * 回收指定批量单据编号
	 * 
	 * @param objs 回收单据编号的单据数据包，仅限于主实体。
	 */
	protected void recycleNumber(DynamicObject[] objs) {

		// Recycles numbers only for bill types with a bill-number field; packages with a blank
		// number are skipped, and the package and number arrays stay aligned by index.
		if ((objs == null) || (objs.length == 0)) {
			return;
		}

		if (!(this.billEntityType instanceof BillEntityType)) {
			return;
		}

		String billNoField = ((BillEntityType) this.billEntityType).getBillNo();
		if (StringUtils.isBlank(billNoField)) {
			return;
		}

		getOperateLog().beginMothed("recycleNumber()", null);
		List<String> billNos = new ArrayList<String>();
		List<DynamicObject> objList = new ArrayList<>();
		for (DynamicObject obj : objs) {
			String billNo = obj.getString(billNoField);
			if (StringUtils.isNotBlank(billNo)) {
				billNos.add(billNo);
				objList.add(obj);
			}
		}
		

		if (!billNos.isEmpty()) {
			ICodeRuleService codeRuleService = getCodeRuleService();
			codeRuleService.recycleBatchNumber(this.billEntityType.getName(), objList.toArray(new DynamicObject[] {}),
					null, billNos.toArray(new String[] {}));
		}
		getOperateLog().endMothed("recycleNumber()", null);
	}

	/**
	 * Fetched once and reused by every validate context.
	 */
	protected FunctionManage getFuncLib() {
		if (funcLib == null) {
			funcLib = FunctionManage.get();
		}
		return funcLib;
	}

	/**
	 * 持久化附件
	 * 
	 * @param successObjs
	 */
	protected void persistAttachments(DynamicObject[] successObjs) {
		// Persists the attachments of the written packages through the attachment service, using
		// the current option.
		getOperateLog().beginMothed("persistAttachments()", null);

		IAttachmentOperateService attachmentService = ServiceFactory.getService(IAttachmentOperateService.class);
		attachmentService.persistAttachments(getOption(), successObjs);

		getOperateLog().endMothed("persistAttachments()", null);
	}

	/**
	 * 删除与数据包关联的图片数据
	 * 
	 * @param successObjs
	 */
	protected void deletePictures(DynamicObject[] successObjs) {
		// Removes pictures linked to the packages through the image service.
		getOperateLog().beginMothed("removeImage()", null);

		IImageOperateService imageService = ServiceFactory.getService(IImageOperateService.class);
		imageService.removeImage(getOption(), successObjs);

		getOperateLog().endMothed("removeImage()", null);
	}

	/**
	 * Any exception from writeLog is logged and swallowed, so logging never fails the operation.
	 */
	private void writeLogWithoutError(OperationResult opResult) {
		try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_NAME, "writeLogWithoutError")) {
			writeLog(opResult);
		} catch (Exception e) {
			log.error(e);
		}
	}

	/**
	 * Writes one app-log entry per success and per error, plus audit entries built from dirty
	 * fields. It sets cancelWriteLog at the end, so a second call in the same run does nothing.
	 */
	protected void writeLog(OperationResult opResult) {
		if (opResult.isCancelWriteLog()) {
			return;
		}

		// API calls log only when the ops parameter asks for operation logs or the needlog option
		// is "true".
		if ("api".equals(RequestContext.get().getClient()) && (!this.checkApiLogOpen())
				&& (!"true".equalsIgnoreCase(option.getVariableValue("needlog", "false")))) {
			return;
		}

		if ((!isNeedApplog()) && (!isNeedAuditlog())) {
			return;
		}

		getOperateLog().beginMothed("writeLog()", null);

		ILogService logService = ServiceFactory.getService(ILogService.class);

		List<AppLogInfo> appLogInfoList = new ArrayList<>(10);
		List<AppLogInfo> auditLogList = new ArrayList<>(10);

		AppLogInfo newInfo = null;
		IDataEntityProperty billNoProp = null;
		MainOrgProp mainOrgProp = null;
		ISimpleProperty pkProp = this.subEntityType.getPrimaryKey();
		IDataEntityProperty keyFieldProp = null;
		if (this.subEntityType instanceof BasedataEntityType) {
			BasedataEntityType bdType = (BasedataEntityType) this.subEntityType;
			if (StringUtils.isNotBlank(bdType.getNumberProperty())) {
				billNoProp = this.subEntityType.findProperty(bdType.getNumberProperty());
			}
			mainOrgProp = bdType.getMainOrgProperty();
			if (StringUtils.isNotBlank(bdType.getBillKeyField())) {
				keyFieldProp = this.subEntityType.findProperty(bdType.getBillKeyField());
			}
		} else if (this.subEntityType instanceof BillEntityType) {
			billNoProp = this.subEntityType.findProperty(((BillEntityType) this.subEntityType).getBillNo());
			mainOrgProp = ((BillEntityType) this.subEntityType).getMainOrgProperty();
			keyFieldProp = this.subEntityType.findProperty(((BillEntityType) this.subEntityType).getBillKeyField());
		}

		boolean isNeedAuditLog = (isNeedAuditlog()) && (!disableLog(getBizAppId()));

		for (DynamicObject successObj : this._successDataEntities) {
			String msg = "";
			// The key field, when configured, replaces the bill number in the message; a package
			// with number "B1" gives "Bill No.: B1, Save succeeded", and a blank key gives only
			// "Save succeeded".
			String billNo = billNoProp == null ? "" : (String) billNoProp.getValue(successObj);
			String keyCaption = billNoProp == null ? "" : billNoProp.getDisplayName().toString();
			String keyMsg = billNo;
			if (keyFieldProp != null) {
				keyMsg = (String) keyFieldProp.getValue(successObj);
				keyCaption = keyFieldProp.getDisplayName().toString();
			}
			if (StringUtils.isBlank(keyMsg)) {
				msg = String.format(ResManager.loadKDString("%s成功", "EntityOperateService_16", BOS_MSERVICE_OPERATION, new Object[0]), getOpName());
			} else {
				msg = String.format(ResManager.loadKDString("%1$s：%2$s，%3$s成功", "EntityOperateService_17", BOS_MSERVICE_OPERATION, new Object[0]),
						keyCaption, keyMsg, getOpName());
			}

			// 多组织业务单据且用户选中多个组织的记录
			Long mainOrgId = Long.valueOf(0L);
			if (mainOrgProp != null) {
				Object value = mainOrgProp.getValue(successObj);
				if (value instanceof DynamicObject) {
					DynamicObject mainOrg = (DynamicObject) value;
					mainOrgId = ((Long) mainOrg.getPkValue());
				}
			}

			AppLogInfo logInfo = buildLogInfo(msg, mainOrgId);
			if (!StringUtils.isBlank(billNo)) {
				logInfo.setModifyBillNo(billNo);
			}
			logInfo.setOpName(getLogOperateName(successObj));
			if (isNeedApplog()) {
				appLogInfoList.add(logInfo);
			}

			if (isNeedAuditLog) {
				newInfo = writeAuditLog(opResult, logInfo, successObj, pkProp);
				if (newInfo != null) {
					auditLogList.add(newInfo);
				}
			}
		}
		if (!appLogInfoList.isEmpty()) {
			logService.addBatchLog(appLogInfoList);
		}

		// Audit rows are inserted in one batch; doAuditLog skips entries without bill id or
		// content.
		if (!auditLogList.isEmpty()) {
			LogORM logOrm = LogORM.create();
			List<DynamicObject> list = new ArrayList<>();
			Long userId = RequestContext.get().getCurrUserId();
			String userName = RequestContext.get().getUserName();
			for (AppLogInfo info : auditLogList) {
				doAuditLog(info, list, userId, userName);
			}

			logOrm.insert(list);
		}

		List<IOperateInfo> errorInfos = opResult.getAllErrorOrValidateInfo();
		appLogInfoList = new ArrayList<>(10);
		if ((isNeedApplog()) && (!errorInfos.isEmpty())) {

			// Error messages are linked back to their package first by primary key and then by
			// data index, so each error can be logged under the bill's main org.
			ExtendedDataEntity[] billDataEntities = this.extendDataEntitySet
					.FindByEntityKey(this.subEntityType.getName());
			Map<Integer, DynamicObject> dataIndexMap = new HashMap<>(billDataEntities.length);
			Map<Object, DynamicObject> dataPkMap = new HashMap<>(billDataEntities.length);
			for (ExtendedDataEntity dataEntity : billDataEntities) {
				dataIndexMap.put(Integer.valueOf(dataEntity.getDataEntityIndex()), dataEntity.getDataEntity());
				if (dataEntity.getBillPkId() != null) {
					dataPkMap.put(dataEntity.getBillPkId(), dataEntity.getDataEntity());
				}
			}

			// 多组织业务单据且用户选中多个组织的记录
			for (IOperateInfo errorInfo : errorInfos) {
				Long mainOrgId = Long.valueOf(0L);
				if ((mainOrgProp != null) && ((errorInfo instanceof OperateErrorInfo))) {
					DynamicObject billObj = null;
					if (errorInfo.getPkValue() != null) {
						billObj = dataPkMap.get(errorInfo.getPkValue());
					}
					if ((billObj == null) && ((errorInfo instanceof ValidationErrorInfo))) {
						int dataIndex = ((ValidationErrorInfo) errorInfo).getDataEntityIndex();
						billObj = dataIndexMap.get(Integer.valueOf(dataIndex));
					}
					if (billObj != null) {
						Object value = mainOrgProp.getValue(billObj);
						if ((value instanceof DynamicObject)) {
							DynamicObject mainOrg = (DynamicObject) value;
							mainOrgId = ((Long) mainOrg.getPkValue());
						}
					}
				}
				AppLogInfo logInfo = buildLogInfo(errorInfo.getMessage(), mainOrgId);
				appLogInfoList.add(logInfo);
			}
			if (!appLogInfoList.isEmpty()) {
				logService.addBatchLog(appLogInfoList);
			}
		}
		// Marks the log as written so later calls return at once.
		opResult.setCancelWriteLog(true);
		getOperateLog().endMothed("writeLog()", null);
	}

	/**
	 * Order of choice: the appnumber option, then the entity's business app number or app id,
	 * then, when no app info is found or the number is "bos", the app of the entity's origin; the
	 * result is never null.
	 */
	private String getBizAppId() {
		String appId = "";
		String appNumber = getOption().getVariableValue("appnumber", "");
		if (StringUtils.isBlank(appNumber)) {
			appNumber = StringUtils.isNotBlank(this.subEntityType.getBizAppNumber())
					? this.subEntityType.getBizAppNumber() : this.subEntityType.getAppId();
		}
		if (!StringUtils.equals("bos", appNumber)) {
			
		AppInfo appInfo = AppMetadataCache.getAppInfoByNumber(appNumber);
			
			if (null != appInfo) {
				appId = appInfo.getId();
			}
		}
		if (StringUtils.isEmpty(appId)) {
			String originAppNum = MetadataDao.getAppNumberByEntityNumber(this.billEntityType.getName());
			if (StringUtils.isNotBlank(originAppNum)) {
				appId = AppReader.getAppIdByNumber(originAppNum);
			}
		}
		return appId == null ? "" : appId;
	}

	/**
	 * Builds one audit-log row; when the user is found, the passed name is replaced by "number
	 * name" and the login name is stored separately.
	 */
	private void doAuditLog(AppLogInfo logInfo, List<DynamicObject> list, Long userId, String userName) {
		if ((StringUtils.isBlank(logInfo.getModifyBillID())) || (StringUtils.isBlank(logInfo.getModifyContent()))) {
			return;
		}

		log.info("begin to process aduit log");
		MainEntityType type = EntityMetadataCache.getDataEntityType("bos_aduit_log_new");
		DynamicObject obj = new DynamicObject(type);
		
		DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user",
				"number,name,username");
		

		String opUserName = null;
		if (user != null) {
			userName = getUserName(user);
			opUserName = user.getString("username");
		}
		

		obj.set("username", userName);
		obj.set("opname", logInfo.getOpName());
		obj.set("opdesc", logInfo.getOpDescription());
		obj.set("opdate", TimeServiceHelper.now());
		obj.set("modifybillid", logInfo.getModifyBillID());
		obj.set("modifybillno", logInfo.getModifyBillNo());
		obj.set("modifyfields", logInfo.getModifyFields());
		obj.set("modifycontent", logInfo.getModifyContent());
		obj.set("modifycontent_tag", logInfo.getModifyContentTag());
		
		// Read without the cache to get the display name of the logged entity.
		MainEntityType entityType = EntityMetadataCache.getDataEntityTypeNoCache(logInfo.getBizObjID());
		
		obj.set("bizobjname", entityType.getDisplayName().toString());
		obj.set("bizobjnumber", logInfo.getBizObjID());
		obj.set("clienttype", logInfo.getClientType());
		obj.set("clientip", logInfo.getClientIP());
		obj.set("opusername", opUserName);
		obj.set("userid", String.valueOf(userId));
		
		obj.set("bizappid", logInfo.getBizAppID());
		String bizAppName = null;
		// Failures while resolving the app name are logged at debug level, leaving bizappname
		// unset.
		try {
			if (StringUtils.isNotEmpty(logInfo.getBizAppID())) {
				DynamicObject bizApp = BizAppServiceHelp.getBizAppByID(logInfo.getBizAppID());
				
				if (null != bizApp) {
					ILocaleString localeName = bizApp.getLocaleString("name");
					if (localeName != null) {
						bizAppName = localeName.toString();
					}
				}
				if (bizAppName == null) {
					bizAppName = ResManager.loadKDString("应用名不存在", "LogConsumer_4", "bos-mservice-log", new Object[0]);
				}
			} else {
				bizAppName = ResManager.loadKDString("空应用", "LogConsumer_5", "bos-mservice-log", new Object[0]);
			}
			
			obj.set("bizappname", bizAppName);
		} catch (Exception e) {
			log.debug("localException {}", e);
		}

		list.add(obj);
	}

	/**
	 * Joins number and name with a space and trims, so number "u01" with an empty name gives
	 * "u01".
	 */
	private String getUserName(DynamicObject user) {
		String number = user.get("number") == null ? "" : user.get("number").toString();
		String name = user.get("name") == null ? "" : user.get("name").toString();
		return (number + " " + name).trim();
	}

	/**
	 * Only successful results with a primary key produce entries, and only when fields changed or
	 * the operation key is "delete".
	 */
	private AppLogInfo writeAuditLog(OperationResult opResult, AppLogInfo oldLogInfo, DynamicObject successObj,
			ISimpleProperty pkProp) {
		if ((!opResult.isSuccess()) || (pkProp == null)) {
			return null;
		}
		Object pkVal = pkProp.getValue(successObj);
		if (pkVal == null) {
			return null;
		}

		String pkValStr = pkVal.toString();
		String[] modifyFieldsInMonitor = getBizModifyDirtyManager().getModifyFieldsFullNameInMonitor(pkValStr);
		
		if ((modifyFieldsInMonitor.length > 0)
				|| ((modifyFieldsInMonitor.length == 0) && ("delete".equals(this.operationKey)))) {
			AppLogInfo logInfo = new AppLogInfo();

			// 如下数据是冗余的，可从其他地方取出来
			logInfo.setBizAppID(oldLogInfo.getBizAppID());
			logInfo.setBizObjID(oldLogInfo.getBizObjID());
			logInfo.setClientType(oldLogInfo.getClientType());
			logInfo.setModifyBillNo(oldLogInfo.getModifyBillNo());
			logInfo.setClientIP(oldLogInfo.getClientIP());

			// 修改的字段
			String modifyFields = String.join(",", modifyFieldsInMonitor);
			if (!StringUtils.isBlank(modifyFields)) {
				modifyFields = "," + modifyFields + ",";
			}
			if (modifyFields.length() > 1020) {
				modifyFields = modifyFields.substring(0, 1020);
			}
			logInfo.setModifyFields(modifyFields);

			// 修改变化内容
			EntityModifyInfo entityModifyInfo = getBizModifyDirtyManager().getEntityModifyInfo(pkValStr);
			BeforeSaveAuditLogArg beforeSaveAuditLog = new BeforeSaveAuditLogArg(
					entityModifyInfo);
			this.plugInProxy.fireBeforeSaveAuditLog(beforeSaveAuditLog);
			this.opBizRuleService.fireBeforeSaveAuditLog(beforeSaveAuditLog);

			getBizModifyDirtyManager().buildContent(pkValStr, entityModifyInfo);

			getBizModifyDirtyManager().getModifyContent(pkValStr);
			Tuple<String, String> modifyContent = getBizModifyDirtyManager().getModifyContent(pkValStr);
			if (modifyContent != null) {
				String summaryContent = modifyContent.item1;
				// A summary of 600 characters keeps its first 507 and gains "...", giving 510
				// characters.
				if ((summaryContent != null) && (summaryContent.length() > 510)) {
					summaryContent = summaryContent.substring(0, 507) + "...";
				}
				logInfo.setModifyContent(summaryContent);
				logInfo.setModifyContentTag(modifyContent.item2);

				// ModifyBillID is set only when a content tag exists. doAuditLog skips entries
				// with a blank bill id, so entries without a tag are not persisted.
				if (StringUtils.isNotBlank(modifyContent.item2)) {
					logInfo.setModifyBillID(pkValStr + getBizModifyDirtyManager().getModifyFlag(pkValStr));
				}
			}

			// Without a bill number, the primary key is shown instead.
			if (StringUtils.isBlank(logInfo.getModifyBillNo())) {
				logInfo.setModifyBillNo(pkValStr);
			}
			logInfo.setOpName(this.operationKey);
			logInfo.setOpDescription(getOpName());
			return logInfo;
		}
		return null;
	}

	/**
	 * Apps derived from a disabled app are treated as disabled too, so their changes are kept out
	 * of the audit log.
	 */
	private boolean disableLog(String bizAppID) {
		Set<String> disabledAppIds = ManageServiceHelper.getDisabledAppIds();
		Set<String> extendAppIds = getExtendAppIds(disabledAppIds);
		disabledAppIds.addAll(extendAppIds);
		if ((!disabledAppIds.isEmpty()) && (disabledAppIds.contains(bizAppID))) {
			log.info("当前操作表单：{}所属应用已被禁用，因此对此操作发生变化不记录至审核日志。", this.subEntityType.getName());
			return true;
		}
		return false;
	}

	/**
	 * Returns the ids of business-app records whose masterid is in the given set; blank ids are
	 * skipped.
	 */
	private Set<String> getExtendAppIds(Set<String> bizAppId) {
		String selectFields = "id";
		QFilter[] filters = { new QFilter("masterid", "in", bizAppId) };
		Map<Object, DynamicObject> dynamicObjects = BusinessDataServiceHelper.loadFromCache("bos_devportal_bizapp",
			
				selectFields, filters);
		

		Set<String> extendAppIds = new HashSet<>();
		if ((dynamicObjects != null) && (dynamicObjects.size() > 0)) {
			for (DynamicObject dynamicObject : dynamicObjects.values()) {
				String id = dynamicObject.getString("id");
				if (StringUtils.isNotBlank(id)) {
					extendAppIds.add(id);
				}
			}
		}
		return extendAppIds;
	}

	/**
	 * Maps each package's primary key to its bill or basedata number; packages without a key are
	 * skipped, and an entity without a number field gives an empty map.
	 */
	private Map<Object, String> buildBillNoMaps() {
		IDataEntityProperty billNoProp = null;
		if (this.subEntityType instanceof BasedataEntityType) {
			BasedataEntityType bdType = (BasedataEntityType) this.subEntityType;
			if (StringUtils.isNotBlank(bdType.getNumberProperty())) {
				billNoProp = this.subEntityType.findProperty(bdType.getNumberProperty());
			}
		} else if (this.subEntityType instanceof BillEntityType) {
			billNoProp = this.subEntityType.findProperty(((BillEntityType) this.subEntityType).getBillNo());
		}

		// 用于日志上下文传入
		Map<Object, String> billNos = new HashMap<>();
		if (billNoProp == null) {
			return billNos;
		}

		for (DynamicObject billObj : this.dataEntities) {
			Object pkValue = billObj.getPkValue();
			if (pkValue != null) {
				String billNo = (String) billNoProp.getValue(billObj);
				billNos.put(pkValue, billNo);
			}
		}
		return billNos;
	}

	/**
	 * An org id of null or 0 falls back to the request's org; user, client and IP also come from
	 * the request context.
	 */
	protected AppLogInfo buildLogInfo(String msg, Long orgId) {
		AppLogInfo logInfo = new AppLogInfo();
		logInfo.setUserID(Long.valueOf(RequestContext.get().getUserId()));
		logInfo.setBizAppID(getBizAppId());
		logInfo.setBizObjID(this.subEntityType.getName());

		if ((orgId == null) || (Long.compare(0L, orgId.longValue()) == 0)) {
			logInfo.setOrgID(RequestContext.get().getOrgId());
		} else {
			logInfo.setOrgID(orgId);
		}
		logInfo.setOpTime(TimeServiceHelper.now());
		logInfo.setClientType(RequestContext.get().getClient());
		logInfo.setClientIP(RequestContext.get().getLoginIP());
		logInfo.setOpName(getOpName());
		logInfo.setOpDescription(msg);
		return logInfo;
	}

	/**
	 * Summary line with at most five input ids, elapsed time since construction, at most five
	 * success ids and at most ten error messages; eight ids print "1,2,3,4,5... total 8 bills".
	 */
	private String buildOpResultLog(DynamicObject[] objs, OperationResult opResult) {
		int count = 5;
		StringBuilder sb = new StringBuilder();
		sb.append("EntityOperateService.excute(");
		sb.append(this.billEntityType.getName()).append(",");
		sb.append(this.operationKey).append(",");
		// 入参
		sb.append("[");
		if (objs != null) {
			for (int i = 0; i < objs.length; i++) {
				if (objs[i] != null) {
					if (i <= count) {
						if (i >= count) {
							sb.append("... total ").append(objs.length).append(" bills");
							break;
						}
						if (i > 0) {
							sb.append(",");
						}
						sb.append(String.valueOf(objs[i].getPkValue()));
					}
				}
			}
		}
		sb.append("])").append(",").append("\r\n");
		sb.append("cost ").append(String.valueOf(TimeServiceHelper.now().getTime() - this.startTime)).append(" ms")
				.append(",").append("\r\n");

		// 出参
		if (opResult == null) {
			sb.append("result = null");
		} else {
			sb.append("successIds = ");
			if ((opResult.getSuccessPkIds() == null) || (opResult.getSuccessPkIds().isEmpty())) {
				sb.append("null, ");
			} else {
				for (int i = 0; i < opResult.getSuccessPkIds().size(); i++) {
					if (i <= count) {
						if (i >= count) {
							sb.append("... total ").append(opResult.getSuccessPkIds().size()).append(" bills");
							break;
						}
						if (i > 0) {
							sb.append(",");
						}
						sb.append(String.valueOf(opResult.getSuccessPkIds().get(i)));
					}
				}
			}
			// 标识换行
			sb.append("\r\n");

			sb.append("Msg:").append(opResult.getMessage()).append("\r\n");

			List<IOperateInfo> errInfos = opResult.getAllErrorOrValidateInfo();
			if (errInfos.isEmpty()) {
				sb.append("ErrorInfo = null").append("\r\n");
			} else if (errInfos.size() == 1) {
				sb.append("ErrorInfo_0 = ").append(errInfos.get(0).getMessage()).append("\r\n");
			} else {
				sb.append("ErrorInfos = ").append(errInfos.size()).append(" rows: ").append("\r\n");
				for (int i = 0; (i < 10) && (i < errInfos.size()); i++) {
					sb.append("ErrorInfo_").append(i + 1).append(": ").append(errInfos.get(i).getMessage())
							.append("\r\n");
				}
			}

		}
		return sb.toString();
	}

	/**
	 * Delegates signature verification to the shared sign service with the current key, type,
	 * result and option.
	 */
	private boolean signVerify(DynamicObject[] successObjs) {
		return getSignOperateService().signVerify(this.operationKey, this.billEntityType, getOperationResult(),
				getOption(), successObjs);
	}

	@Deprecated
	protected OperationResult showBigDataProgressForm(Object[] ids, DynamicObject[] dataEntities) {
		// The base isSplitPage is false, so this returns null unless a subclass turns on split
		// paging and the bos_bigdata_newthread option is true.
		if ((isBigDataNewThreadExecuter()) && (isSplitPage(dataEntities))) {
			InteractionContext interactionContext = new InteractionContext();
			interactionContext.setCustShowFormId("bos_bigdataopexecuter");
			interactionContext.getCustShowParameter().put("entitynumber", this.billEntityType.getName());
			interactionContext.getCustShowParameter().put("opkey", this.operationKey);
			interactionContext.getCustShowParameter().put("pkids", StringUtils.join(ids, ","));
			interactionContext.getCustShowParameter().put("operateoption",
					SerializationUtils.toJsonString(getOption().getVariables()));

			OperationResult opResult = createOperationResult();
			opResult.setSponsor("OpBigDataExecute");
			opResult.setInteractionContext(interactionContext);
			return opResult;
		}
		return null;
	}

	@Deprecated
	protected boolean isBigDataNewThreadExecuter() {
		return Boolean
				.parseBoolean(getOption().getVariableValue("bos_bigdata_newthread", String.valueOf(false)));
	}

	/**
	 * Pushes the same flag to plugins, rule actions and validators so all of them see one paging
	 * mode.
	 */
	protected void setSplitPageFlag(DynamicObject[] dataEntities) {
		boolean splitPage = isSplitPage(dataEntities);
		this.plugInProxy.setSplitPage(splitPage);
		this.opBizRuleService.setSplitPage(splitPage);
		getValidationService().setSplitPage(splitPage);
	}

	/**
	 * Base operations never split the batch into pages.
	 */
	protected boolean isSplitPage(DynamicObject[] dataEntities) {
		return false;
	}

	/**
	 * 操作进度条加载文本修改
	 */
	protected void setProgressTip(String tip) {
		this.progressProxy.feedbackMainProgress(tip);
	}

	protected IBizModifyDirtyManager getBizModifyDirtyManager() {
		if (this.bizModifyDirtyManager == null) {
			// Created from its class name on first use so this module needs no compile-time link
			// to the log service.
			bizModifyDirtyManager = TypesContainer.createInstance(
					"kd.bos.mservice.bizlog.BizModifyDirtyManager");
		}
		return this.bizModifyDirtyManager;
	}

	/**
	 * Intent locks are released only when the option isOpenIntentLocks is "true" and this service
	 * is a Submit, Save or Audit operation.
	 */
	private void releaseIntentLock() {
		OperateOption option = getOption();
		if (option != null && option.containsVariable("isOpenIntentLocks")) {
			String isOpenIntentLocks =option.getVariableValue("isOpenIntentLocks", "false");
			if (Boolean.parseBoolean(isOpenIntentLocks)) {
				// 只有提交、保存、审核操作才需要释放意向锁
				if (!(this instanceof Submit) && !(this instanceof Save) && !(this instanceof Audit)) {
					return;
				}
				doReleaseIntentLock();
			}
		}
	}

	/**
	 * Groups the non-blank primary keys of the context's packages under the entity id and releases
	 * them in one call; without packages nothing is released.
	 */
	private void doReleaseIntentLock() {
		getOperateLog().beginMothed("releaseIntentLock()", null);
		try (DataMutex dataMutex = DataMutex.create()){
			Map<String, Set<String>> entityMap = new HashMap<>(16);
			Set<String> objIdSet = new HashSet<>(16);

			String entityTypeId = operationContext.getEntityTypeId();
			DynamicObject[] dataEntities = operationContext.getDataEntities();
			if (dataEntities != null) {
				for (DynamicObject dataEntity : dataEntities) {
					Object pkValue = dataEntity.getPkValue();
					if (StringUtils.isNotBlank(pkValue)) {
						objIdSet.add(String.valueOf(pkValue));
					}
				}
				entityMap.put(entityTypeId, objIdSet);
				dataMutex.batchReleaseIntent(Arrays.asList(entityMap));
			}
		} catch (IOException e) {
			log.error("释放意向锁出错,error: %s", e.getMessage());
		}
		getOperateLog().endMothed("releaseIntentLock()", null);
	}

	/**
	 * 判断是否要记录 opLog 日志
	 **/
	private boolean checkApiLogOpen() {
		// Defaults to logging; when the parameter map exists, only kapiloglevel "opLog" keeps it
		// on, and a lookup error keeps the default.
		boolean open = true;
		try {
			// 获取运维中心参数
			AppParam appParam = new AppParam();
			appParam.setAppId("W3NF+MX967M");
			appParam.setViewType("15");
			long rootOrgId = ServiceSvcFactory.getService(IParameterHelperService.class)
					.getParamRootOrgId();
			appParam.setOrgId(rootOrgId);
			appParam.setActBookId(0L);
			Map<String, Object> paramMap = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
			if (paramMap != null) {
				String result = (String) paramMap.getOrDefault("kapiloglevel", null);
				if ("opLog".equals(result)) {
					open = true;
				} else {
					open = false;
				}
			}
		} catch (Exception e) {
			log.error(e);
		}
		return open;
	}

	/**
	 * The first caller creates the shared instance by class name.
	 */
	private ISignOperateService getSignOperateService() {
		if (signOperateService == null) {
			signOperateService = TypesContainer
					.createInstance("kd.bos.ca.operate.SignOperateService");
		}
		return signOperateService;
	}

	/**
	 * Subclasses can give each package its own operation name in the app log.
	 */
	protected String getLogOperateName(DynamicObject dynamicObject) {
		return getOpName();
	}

	/**
	 * 是否需要记录app日志
	 *
	 * @return 需要记录时返回true
	 */
	private boolean isNeedApplog() {
		// 是否关闭app日志
		boolean isNeedLog = true;
		// needlog "true" always logs; otherwise a blank tenant, or difftableclose (true by
		// default) together with an operation type other than MA, turns logging off, because &&
		// binds tighter than ||.
		OperateOption option = this.getOption();
		if (!"true".equalsIgnoreCase(option.getVariableValue("needlog", "false"))) {
			if (StringUtils.isBlank(RequestContext.get().getTenantId()) ||
					SystemPropertyUtils.getBooleanExt(RequestContext.get().getTenantId(), "difftableclose", true) &&
							!"MA".equals(RequestContext.get().getOperationType())) {
				isNeedLog = false;
			}
		}

		return isNeedLog;
	}

	/**
	 * 是否需要记录审计日志，默认仅 MA 操作类型记录
	 *
	 * @return
	 */
	private boolean isNeedAuditlog() {
		// Same rule as isNeedApplog with the auditlog.onlylogma switch, so by default only MA
		// operations write audit logs.
		boolean isNeedLog = true;
		OperateOption option = this.getOption();
		if (!"true".equalsIgnoreCase(option.getVariableValue("needlog", "false"))) {
			if (StringUtils.isBlank(RequestContext.get().getTenantId()) ||
					SystemPropertyUtils.getBooleanExt(RequestContext.get().getTenantId(), "auditlog.onlylogma", true) &&
							!"MA".equals(RequestContext.get().getOperationType())) {
				isNeedLog = false;
			}
		}
		return isNeedLog;
	}
}
