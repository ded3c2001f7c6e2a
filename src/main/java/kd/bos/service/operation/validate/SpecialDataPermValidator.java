/*
 * Enforces the special data permission rule for an operation in one of two ways per bill. Bills
 * with a usable primary key are checked by a database query using the rule filter from
 * PermissionService; the rest are checked by evaluating the rule script on their rows.
 * initializeConfiguration splits the bills into these two groups, fetches and parses the script,
 * and chooses the entity level at which rows are evaluated. validate then evaluates the script,
 * reports bills with no passing row, and queries the key group. The split depends on
 * preparePropertys running first, since only that call clears needCalcExpr; the instance fields
 * carry groups, script and error text between phases.
 */
package kd.bos.service.operation.validate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.entity.formula.CalcExprParser;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateExpressionContext;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 特殊数据权限检查
 */
public class SpecialDataPermValidator extends AbstractValidator {

	private static Log log = LogFactory.getLog(SpecialDataPermValidator.class);
	
	//使用脚本式检查数据的数据权限
	private List<ExtendedDataEntity> scriptCheckList = new ArrayList<ExtendedDataEntity>(8);
	//使用pkId式检查数据的数据权限
	private List<Object> pkIds = new ArrayList<Object>(8);
	//应用id
	private String appId = null;
	//pkId对应的扩展数据实体
	private Map<Object, ExtendedDataEntity> pkIdDataEntityMap = new HashMap<>(8);
	//存放错误信息
	private StringBuilder errorInfo = new StringBuilder();
	//实体编码
	private String entityNum = null;
	//操作编码
	private String opKey = null;
	//脚本
	private String dataRuleScript = null;
	//是否跳过特殊数据权限检查
	private boolean skipSpecDataPerm = false;

    /**
     * The parsed script is kept so it is built only once per instance; express holds its source
     * text for syntax error messages.
     */
    private String express=null;
    private BOSExpression expr = null;
    /**
     * Starts true, which sends every bill to the script group; preparePropertys sets it to false
     * so bills with a valid key can take the query path.
     */
    private boolean needCalcExpr = true;

	//子实体是否为空的
    private boolean subEntityEmptyData = false;

	@Override
	public Set<String> preparePropertys() {
		needCalcExpr = false;
		return super.preparePropertys();
	}

	@Override
	public void initializeConfiguration() {
		super.initializeConfiguration();
		// An absent option reads as "false", so the check runs by default; when skipped, validate
		// also returns at once.
		skipSpecDataPerm = Boolean.parseBoolean(this.getOption().getVariableValue("skipCheckSpecialDataPermission", String.valueOf(false)));
		if (skipSpecDataPerm) {
			// 已经校验不执行此规则
			return;
		}

		if (!this.validateContext.isControlFunction()) {
			log.info("this.validateContext.isControlFunction() is false, skip SpecialDataPerm Check.");
			return;
		}
		
		appId = this.getOption().getVariableValue("SpecialDataPerm_CurrentAppId", null);
		entityNum = this.validateContext.getEntityNumber();
		opKey = this.getOperateKey();
		
		// Only bill header entities are split here; rows of entries are reached later through
		// getDataEntities.
		ExtendedDataEntity[] billDataEntities = this.getExtendedDataEntitySet().FindByEntityKey(entityNum);

		//分离脚本权限和扩展权限
		for(ExtendedDataEntity dataEntity :billDataEntities) {
			Object pkId = dataEntity.getBillPkId();
			boolean isValidPkId = false;
			// A key counts as valid only when it is a non-zero Long or a non-blank String; any
			// other type, or a key of 0, sends the bill to the script group.
			if(pkId instanceof Long) {
				Long pkIdLong = (Long) pkId;
				isValidPkId = pkId != null && pkIdLong != 0;
			} else if (pkId instanceof String) {
				String pkIdStr = (String) pkId;
				isValidPkId = pkId != null && StringUtils.isNotBlank(pkIdStr);
			}

			if (needCalcExpr || !isValidPkId) {
				scriptCheckList.add(dataEntity);
			} else {
				pkIds.add(pkId);
				pkIdDataEntityMap.put(pkId, dataEntity);
			}
        }
		
		MainEntityType mainType = this.validateContext.getSubEntityType();
		
		//特殊数据权限控制脚本
		if(!CollectionUtils.isEmpty(scriptCheckList)) {
			PermissionService permServ = ServiceFactory.getService(PermissionService.class);
			dataRuleScript = permServ.getSpecialDataPermScript(appId, entityNum, opKey, errorInfo);

			// The script is fetched on every call but parsed only the first time; a parse error
			// aborts the operation with the syntax message.
			if(expr == null) {
				express = dataRuleScript;
				expr = new BOSExpression(express);
				if (expr.isError()) {
					throw new KDBizException(buildSyntaxErrMessage(expr.getErrMessage()));
				}
			}
			FieldChecker fieldChecker = new FieldChecker(getValidateContext().getSubEntityType());
			// All variables used in the script must be fields of this entity and must not span
			// more than one entry, otherwise the configuration is rejected.
			fieldChecker.check(expr.getVars());
			if(fieldChecker.isNotExistsFields()) {
				throw new KDBizException(buildSyntaxErrMessage(String.format(ResManager.loadKDString("字段%s不存在",
                        "SpecialDataPermValidator_1", "bos-mservice-operation", new Object[0]),
						 StringUtils.join(fieldChecker.getNotExistsFields().toArray(), ","))));
			}
			if(fieldChecker.isOverEntry()) {
				throw new KDBizException(buildSyntaxErrMessage(String.format(ResManager.loadKDString("字段不允许来自于多个单据体(%s)",
						"SpecialDataPermValidator_2", "bos-mservice-operation", new Object[0]),
						fieldChecker.getOverEntryNames("+"))));
			}
			Set<SubEntryType> subEntrys = fieldChecker.getSubEntrys();
			Set<EntryType> entrys = fieldChecker.getEntrys();
			// The evaluation level follows the deepest collection the script uses. Example: a
			// script on a sub-entry field with no sub-entry rows loaded sets subEntityEmptyData,
			// then tries an entry the script also uses, and falls back to the bill header if that
			// entry has no rows either.
			if(!subEntrys.isEmpty()) {
				entityKey = subEntrys.iterator().next().getName();
				ExtendedDataEntity[] subArray = this.getExtendedDataEntitySet().FindByEntityKey(entityKey);
				if(subArray == null || subArray.length == 0) {
					subEntityEmptyData = true;
					if(!entrys.isEmpty()) {
						entityKey = entrys.iterator().next().getName();
						ExtendedDataEntity[] array = this.getExtendedDataEntitySet().FindByEntityKey(entityKey);
						if(array == null || array.length == 0) {
							entityKey = mainType.getName();
						}
					}
				}
			} else if(!entrys.isEmpty()){
				entityKey = entrys.iterator().next().getName();
				ExtendedDataEntity[] array = this.getExtendedDataEntitySet().FindByEntityKey(entityKey);
				if(array == null || array.length == 0) {
					subEntityEmptyData = true;
					entityKey = mainType.getName();
				}
			} else {
				entityKey = mainType.getName();
			}
		}
	}
	
	@Override
	public void validate() {
		if(skipSpecDataPerm) {
			// 已经校验不执行此规则
			return;
		}

		if (!this.validateContext.isControlFunction()) {
			return;
		}

		if (this.getDataEntities() == null || this.getDataEntities().length == 0) {
			return;
		}
			
		// Runs only when initializeConfiguration found script bills; the key-based check below
		// runs independently of it.
		if(!CollectionUtils.isEmpty(scriptCheckList)) {
			// 通过对表体数据校验后，确定表头对象是否有问题
			// 避免有多行数据，只要有一笔数据有权限，程序就不会给出提示
			Set<DynamicObject> notValidMainDataEntitySet = new HashSet<>();
			Set<DynamicObject> validMainDataEntitySet = new HashSet<>();
			// A bill fails until one of its rows passes, so a bill without rows fails too.
			for (ExtendedDataEntity bill : scriptCheckList) {
				notValidMainDataEntitySet.add(bill.getDataEntity());
			}

			for(ExtendedDataEntity dataEntity : this.getDataEntities()) {
				EntityType entityType = (EntityType) dataEntity.getDataEntity().getDataEntityType();
				EntityType mainType = entityType;
				DynamicObject mainDynamicObject = dataEntity.getDataEntity();

				// Climbs from the row to its root object so that results from any depth are
				// recorded against the bill.
				while (mainType.getParent() != null) {
					mainType = (EntityType) mainType.getParent();
					mainDynamicObject = (DynamicObject) mainDynamicObject.getParent();
				}
			
				boolean validateResult = false;
				// An empty script or the literal "1=1" passes every row and "1!=1" fails every
				// row; only other scripts are actually evaluated.
				if(StringUtils.isEmpty(dataRuleScript)) {
					validateResult = true;
				} else if("1=1".equals(dataRuleScript)) {
					validateResult = true;
				} else if("1!=1".equals(dataRuleScript)) {
					validateResult = false;
				} else {
					RowDataModel rowModel = new RowDataModel(entityType.getName(), (MainEntityType) mainType);
					ValidateExpressionContext expContext = new ValidateExpressionContext(rowModel, getValidateContext());
					expContext.getRowDataModel().setRowContext(dataEntity.getDataEntity(), dataEntity.getRowIndex());
					Object exprValue = null;
					// When subEntityEmptyData is set and the root type is the operated entity, the
					// row fails without evaluating the script.
					if (subEntityEmptyData && mainType.getName().equals(entityNum)) {
						//子实体为空，直接为false，提升效率
						exprValue = Boolean.FALSE;
					} else {
						exprValue = CalcExprParser.getExpressionValue(expr, expContext, getValidateContext().getFuncLib());
					}
					// A null expression result counts as a failure.
					if(exprValue != null) {
						validateResult = ((Boolean) exprValue).booleanValue();
					} else {
						validateResult = false;
					}
				}
				// Example: a bill with rows A (fails) and B (passes) ends valid in either order,
				// because a pass removes the bill from the failing set and a later failure does
				// not add it back.
				if(validateResult) {
					validMainDataEntitySet.add(mainDynamicObject);
					notValidMainDataEntitySet.remove(mainDynamicObject);
				} else {
					if(!validMainDataEntitySet.contains(mainDynamicObject)) {
						notValidMainDataEntitySet.add(mainDynamicObject);
					}
				}
			}
				
			// Errors are attached to header entities, one per failing bill, passing the error text
			// gathered when the script was fetched as the message argument.
			for(ExtendedDataEntity mainDataEntity : this.getExtendedDataEntitySet().FindByEntityKey(entityNum)) {
				if(notValidMainDataEntitySet.contains(mainDataEntity.getDataEntity())) {
					this.addFatalErrorMessage(mainDataEntity, ResManager.loadKDString("您没有特殊数据权限(%s)。",
							"SpecialDataPermValidator_0", "bos-mservice-operation", new Object[]{this.errorInfo}));
				}
			}
		}
			
		if (!CollectionUtils.isEmpty(pkIds)) {
			// A fresh buffer, so the message for key-based bills carries only the text gathered
			// while fetching the rule filter.
			errorInfo = new StringBuilder();

			PermissionService permServ = ServiceFactory.getService(PermissionService.class);
			QFilter specialDataPermFilter = permServ.getOperationRuleFilter(appId, entityNum, opKey, errorInfo);
			
			// Without a filter, no key-based bill is reported.
			if(specialDataPermFilter != null) {
				List<QFilter> allFilterList = new ArrayList<QFilter>();
				allFilterList.add(specialDataPermFilter);
				allFilterList.add(new QFilter("id", "in", pkIds));

				// Returns only ids that both satisfy the rule and are among the checked keys; each
				// returned id is removed from the map, so every entity left in it lacks
				// permission.
				DynamicObjectCollection doc = QueryServiceHelper.query(entityNum, "id", allFilterList.toArray(new QFilter[0]));
				for (DynamicObject dObj : doc) {
					if (dObj == null) {
						continue;
					}

					Object pkId = dObj.get("id");
					if (pkId == null) {
						continue;
					}
					
					pkIdDataEntityMap.remove(pkId);
				}

				for (ExtendedDataEntity extDataEntity : pkIdDataEntityMap.values()) {
					this.addFatalErrorMessage(extDataEntity,
							ResManager.loadKDString("您没有特殊数据权限(%s)。",
									"SpecialDataPermValidator_0", "bos-mservice-operation",
									new Object[] { errorInfo }));
				}
			}
		}
	}
	
	/**
	 * Names the bill, operation, error text, script source and specific error; used for parse,
	 * missing-field and multi-entry configuration errors.
	 */
	private String buildSyntaxErrMessage(String errContext) {
		return String.format(ResManager.loadKDString("%1$s-%2$s，“%3$s”的表达式(%4$s)：%5$s",
				"SpecialDataPermValidator_4", "bos-mservice-operation", new Object[0]),
				this.getValidateContext().getBillEntityType().getDisplayName().toString(), this.getOperationName(), this.errorInfo, express, errContext);
	}
}
