/*
 * Turns operation validation metadata into validator instances and runs them against the data
 * entities of an operation. buildValidators reads each enabled rule entry, expands rules that
 * reference another operation of the same entity into that operation's own rules, and instantiates
 * the rest by class name; callers then hand the list in through addValidator or addAllValidator.
 * validate sorts the collected validators by priority, fills in missing operation and entity
 * details from the context, binds every validator to its context and matching rows before any of
 * them runs, and gathers their failures into the context's result collection with repeated bill
 * messages dropped. Trace spans and operate-log markers bracket each stage.
 */
package kd.bos.service.operation.validate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.entity.formula.CalcExprParser;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.operate.OperateLog;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.entity.validate.ValidateExpressionContext;
import kd.bos.entity.validate.ValidatePriorityComparator;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.lang.Lang;
import kd.bos.param.ParameterReader;
import kd.sdk.annotation.SdkPublic;

/**
 * One instance holds the validators for one run; builtOpKeys and the validators list only grow
 * across calls, so building or validating from scratch takes a fresh instance.
 */
@SdkPublic
public class ValidationService {
   private static final String SPAN_TYPE_NAME = "opvalidate";
   /**
    * Context handed to FunctionPermValidator instances instead of the operation's own context when
    * set; while null, those validators use the regular context too.
    */
   private ValidateContext permissionEntityValidateContext;
   /**
    * Validators that validate runs; validate sorts this list in place by priority.
    */
   private List<AbstractValidator> validators = new ArrayList();
   /**
    * When true, doValidate runs only validators that report support for split-page mode.
    */
   private boolean splitPage;
   /**
    * Class-name substitutions applied before a rule's validator class is instantiated; shared by
    * all instances.
    */
   private static Map<String, String> mapperMap = new HashMap();
   private OperateLog operateLog = OperateLog.get(false);
   /**
    * Entity whose operation metadata is looked up when a rule references another operation; while
    * blank, such references add nothing.
    */
   private String entityId;
   /** Operations whose rules are already built, so operations that reference each other are expanded once. */
   private Set<String> builtOpKeys = new HashSet<>();
   
   
   static {
      // A rule configured with the first class name is instantiated from the second class instead.
      mapperMap.put("kd.bos.service.operation.validate.InProcessValidator", "kd.bos.workflow.facade.validate.InProcessValidator");
   }

   
   public ValidationService () {
   }
   
   /**
    * Needed for referenced-operation rules to expand; the no-argument constructor leaves entityId
    * null.
    */
   public ValidationService(String entityId) {
	   this();
	   this.entityId = entityId;
   }
   
   /**
    * Returns the field itself, not a copy, so changes made through it affect what validate runs.
    */
   public List<AbstractValidator> getValidators() {
      return this.validators;
   }

   public boolean isSplitPage() {
      return this.splitPage;
   }

   public void setSplitPage(boolean splitPage) {
      this.splitPage = splitPage;
   }

   public ValidateContext getPermessionEntityValidateContext() {
      return this.permissionEntityValidateContext;
   }

   public void setPermessionEntityValidateContext(ValidateContext permissionEntityValidateContext) {
      this.permissionEntityValidateContext = permissionEntityValidateContext;
   }

   public OperateLog getOperateLog() {
      return this.operateLog;
   }

   public void setOperateLog(OperateLog operateLog) {
      this.operateLog = operateLog;
   }

   /**
    * Builds validators for one operation's rule entries and returns them without adding them to
    * this service. The key is recorded first so a reference back to this operation is not expanded
    * again: with A referencing B and B referencing A, building A expands B, and B's reference to A
    * is then skipped. Because builtOpKeys lives on the instance, a later call on the same service
    * also skips operations already built.
    */
   public List<AbstractValidator> buildValidators(List<Map<String, Object>> validationMeta, String operateType, String operateKey, String operateName) {
      List<AbstractValidator> list = new ArrayList();
      builtOpKeys.add(operateKey);
      Iterator metaIterator = validationMeta.iterator();
      while(metaIterator.hasNext()) {
         Map<String, Object> validatorMap = (Map)metaIterator.next();
         // Each entry must carry an enabled flag; disabled entries produce nothing.
         boolean enabled = (Boolean)validatorMap.get("enabled");
         if (enabled) {
         	//引用其他操作校验规则只针对非保存操作展开
        	if ("RefOtherOpValidate".equals(validatorMap.get("ruleType")) && !StringUtils.equals("save", operateType)) {
        		// For a save operation a reference entry skips this branch and is treated as an
        		// ordinary rule below.
        		String opKey = (String)validatorMap.get("operationKey");
				if (StringUtils.isNotBlank(this.entityId) && StringUtils.isNotBlank(opKey) && !builtOpKeys.contains(opKey)) {
					Map<String, Object> refOpMeta = EntityMetadataCache.getDataEntityOperate(this.entityId, opKey);
					// An empty map means nothing was found for the referenced key, so the
					// reference contributes nothing.
					if (refOpMeta.size() > 0) {
						List<Map<String, Object>> refValidateMeta = (List<Map<String, Object>>) refOpMeta
								.get("validations");
						String refOpType = (String) refOpMeta.get("type");
						if (refValidateMeta.size() > 0) {
							// Rules taken from the referenced operation carry its own key, its
							// type and its name in the current language, not those of the
							// operation being built.
							String operationName = (String) ((Map<String, Object>) refOpMeta.get("name"))
									.get(Lang.get().name());
							list.addAll(buildValidators(refValidateMeta, refOpType, opKey, operationName));
						}
					}
				}
         		// Reached whether or not anything was expanded, so the reference entry itself is
         		// never instantiated.
         		continue;
         	}
            String validatorClass = (String)validatorMap.get("class");
            validatorClass = this.mapperValidatorClass(validatorClass);
            // Entries whose class name is blank after mapping are skipped without error.
            if (!StringUtils.isBlank(validatorClass)) {
               AbstractValidator validator = TypesContainer.createInstance(validatorClass);
               validator.setValidation(validatorMap);
               validator.setOperateKey(operateKey);
               validator.setOperationName(operateName);
               validator.setOperateType(operateType);
               // levelId must hold an ErrorLevel ordinal as a number or numeric string: 0 selects
               // ErrorLevel.values()[0].
               Object levelId = validatorMap.get("levelId");
               String errorLevelStr = levelId != null ? levelId.toString() : "";
               ErrorLevel errorLevel = ErrorLevel.values()[Integer.parseInt(errorLevelStr)];
               validator.setErrorLevel(errorLevel);
               // The validator's result is checked right after setup; one that already reports
               // failure is left out of the list.
               ValidateResult validateResult = validator.getValidateResult();
               if (validateResult.isSuccess()) {
                  list.add(validator);
               }
            }
         }
      }

      return list;
   }

   /**
    * Returns the mapped class name when mapperMap has a non-empty entry for srcClass, else
    * srcClass unchanged.
    */
   private String mapperValidatorClass(String srcClass) {
      String target = mapperMap.get(srcClass);
      return StringUtils.isNotEmpty(target) ? target : srcClass;
   }

   public void addValidator(AbstractValidator validator) {
      this.validators.add(validator);
   }

   public void addAllValidator(List<AbstractValidator> validators) {
      this.validators.addAll(validators);
   }

   /**
    * Runs the registered validators against the context and returns its result collection. With no
    * validators it returns a new empty collection and leaves the context untouched.
    */
   public ValidateResultCollection validate(final ValidateContext validateContext) {
    
      if (this.validators.isEmpty()) {
         return new ValidateResultCollection();
      } else {
         final String entityNumber = validateContext.getEntityNumber();
         final String operateKey = validateContext.getOperateKey();
         final String operateName = validateContext.getOperateName();
         final String operateType = validateContext.getOperateType();
         EntityTraceSpan span = EntityTracer.create("opvalidate", "ValidationService.validate");
         Throwable error = null;

         ValidateResultCollection result;
         try {
            // Sorting happens on the shared list in place, so getValidators reflects priority
            // order afterwards.
            this.validators.sort(new ValidatePriorityComparator());
            Iterator validatorIterator = this.validators.iterator();

            while(validatorIterator.hasNext()) {
               AbstractValidator validator = (AbstractValidator)validatorIterator.next();
               // Only blank values are filled from the context; values set earlier, such as those
               // from buildValidators, are kept.
               if (StringUtils.isBlank(validator.getOperationName())) {
                  validator.setOperationName(operateName);
               }

               if (StringUtils.isBlank(validator.getOperateType())) {
                  validator.setOperateType(operateType);
               }

               if (StringUtils.isBlank(validator.getOperateKey())) {
                  validator.setOperateKey(operateKey);
               }

               if (StringUtils.isBlank(validator.getEntityKey())) {
                  validator.setEntityKey(entityNumber);
               }
            }

            // Per-bill parameter listing languages that must be entered, comma-separated; empty
            // pieces are dropped, so zh_CN,,en_US gives [zh_CN, en_US]. When the parameter or the
            // setting is missing, the context's must-input languages are left as they were.
            DynamicObject billParam = ParameterReader.getBillParameter(validateContext.getEntityNumber());
            if (billParam != null) {
               String mustLanStr = billParam.getString("mul_lan_input_setting");
               if (StringUtils.isNotBlank(mustLanStr)) {
                  String[] mustLang = mustLanStr.split(",");
                  List<String> mustLanList = new ArrayList(5);
                  int langCount = mustLang.length;

                  for(int i = 0; i < langCount; ++i) {
                     String lan = mustLang[i];
                     if (!StringUtils.isEmpty(lan)) {
                        mustLanList.add(lan);
                     }
                  }

                  validateContext.setMustInputLang(mustLanList);
               }
            }

            result = this.validate(validateContext, this.validators);
         } catch (Throwable ex) {
            error = ex;
            // The original error is rethrown; a failure while closing the span is attached to it
            // as suppressed rather than replacing it.
            throw ex;
         } finally {
            if (span != null) {
               if (error != null) {
                  try {
                     span.close();
                  } catch (Throwable closeEx) {
                     error.addSuppressed(closeEx);
                  }
               } else {
                  span.close();
               }
            }

         }

         return result;
      }
   }

   /**
    * Works in two passes: every validator is bound to its context and rows before any of them
    * validates. Results go into the context's collection, created on first use, so errors
    * accumulate across calls that share a context.
    */
   private ValidateResultCollection validate(ValidateContext validateContext, List<AbstractValidator> validators) {
      this.getOperateLog().beginMothed("ValidationService.validate(validateContext, validators)", null);
      this.getOperateLog().beginMothed("ValidationService.setValidateContext(validateContext, validators)", null);
      ValidateResultCollection validateResults = validateContext.getValidateResults();
      if (validateResults == null) {
         validateResults = new ValidateResultCollection();
         validateContext.setValidateResults(validateResults);
      }

      Iterator validatorIterator = validators.iterator();

      while(validatorIterator.hasNext()) {
         AbstractValidator validator = (AbstractValidator)validatorIterator.next();
         // Function-permission validators check against the permission entity's context when one
         // is set.
         if (validator instanceof FunctionPermValidator) {
            setValidateContext(this.permissionEntityValidateContext != null ? this.permissionEntityValidateContext : validateContext, validator);
         } else {
            setValidateContext(validateContext, validator);
         }
      }

      this.getOperateLog().endMothed("ValidationService.setValidateContext(validateContext, validators)", null);
      this.getOperateLog().beginMothed("ValidationService.doVaidate(validator, validateResults)", null);
      // Both options are read as strings defaulting to false; either one set to true skips every
      // Warning-level validator, while validators at other levels still run.
      boolean ignoreInteraction = Boolean.parseBoolean(validateContext.getOption().getVariableValue("ignoreinteraction", String.valueOf(false)));
      boolean ignoreWarn = Boolean.parseBoolean(validateContext.getOption().getVariableValue("ignorewarn", String.valueOf(false)));
      validatorIterator = validators.iterator();

      while(validatorIterator.hasNext()) {
         AbstractValidator validator = (AbstractValidator)validatorIterator.next();
         if ((ignoreInteraction || ignoreWarn) && validator.getErrorLevl() == ErrorLevel.Warning) {
            continue;
         }

         // Each validator gets its own trace span named after its class, closed the same way as
         // the outer span.
         EntityTraceSpan span = EntityTracer.create("opvalidate", validator.getClass().getName() + "validate");
         Throwable error = null;

         try {
            if (span.isRealtime()) {
               span.addLocaleTag("validation", validator.getValidation());
            }

            this.doValidate(validator, validateResults);
         } catch (Throwable ex) {
            error = ex;
            throw ex;
         } finally {
            if (span != null) {
               if (error != null) {
                  try {
                     span.close();
                  } catch (Throwable closeEx) {
                     error.addSuppressed(closeEx);
                  }
               } else {
                  span.close();
               }
            }

         }
      }

      this.getOperateLog().endMothed("ValidationService.doVaidate(validator, validateResults)", null);
      this.getOperateLog().endMothed("ValidationService.validate(validateContext, validators)", null);
      return validateResults;
   }

   /**
    * Binds a validator to the context and narrows the rows it will check. Rows come from the
    * entity set by the validator's entity key; when a precondition expression exists, each row is
    * evaluated with its own row context and kept only if the result is Boolean true, so a null
    * result drops the row. For three rows where the expression is true for rows 0 and 2, the
    * validator receives those two.
    */
   static void setValidateContext(ValidateContext validateContext, AbstractValidator validator) {
      ExtendedDataEntitySet entitySet = validateContext.getExtendedDataEntitySet();
      validator.setValidateContext(validateContext);
      validator.setExtendedDataEntitySet(entitySet);
      validator.initializeConfiguration();
      // A validator without an entity key is configured but gets no data entities, so doValidate
      // will skip it.
      if (StringUtils.isBlank(validator.getEntityKey())) {
         return;
      }

      ExtendedDataEntity[] dataEntities = entitySet.FindByEntityKey(validator.getEntityKey());
      BOSExpression preCondition = validator.getPreConditionExpr();
      if (dataEntities != null && preCondition != null && preCondition.getExpr() != null) {
         // One row model and expression context are reused for all rows; setRowContext repoints
         // them before each evaluation.
         RowDataModel rowModel = new RowDataModel(validator.getEntityKey(), validateContext.getSubEntityType());
         ValidateExpressionContext expContext = new ValidateExpressionContext(rowModel, validateContext);
         List<ExtendedDataEntity> passRows = new ArrayList();
         int rowCount = dataEntities.length;

         for(int i = 0; i < rowCount; ++i) {
            ExtendedDataEntity row = dataEntities[i];
            expContext.getRowDataModel().setRowContext(row.getDataEntity(), row.getRowIndex());
            Object pass = CalcExprParser.getExpressionValue(preCondition, expContext, validateContext.getFuncLib());
            if (pass != null && (Boolean)pass) {
               passRows.add(row);
            }
         }

         dataEntities = passRows.toArray(new ExtendedDataEntity[passRows.size()]);
      }

      // When no rows match the key or none pass the precondition, setDataEntities and initialize
      // are both skipped.
      if (dataEntities != null && dataEntities.length != 0) {
         validator.setDataEntities(dataEntities);
         validator.initialize();
      }
   }

   /**
    * Runs one validator and merges its failures into validateResults. It does nothing when the
    * validator has no rows, or when split-page mode is on and the validator does not support it.
    */
   private void doValidate(AbstractValidator validator, ValidateResultCollection validateResults) {
      if (validator.getDataEntities() != null && validator.getDataEntities().length != 0) {
         if (!this.isSplitPage() || validator.isSupportSplitPageMode()) {
            String validateName = String.format("%s.validate()", validator.getClass().getName());
            this.getOperateLog().beginMothed(validateName, null);
            validator.validate();
            ValidateResult res = validator.getValidateResult();
            if (!res.isSuccess()) {
               // a message already reported for the same bill is dropped; the result keeps its others
               List<String> errMsgs = new ArrayList();
               // Collects bill-and-message keys from every result already gathered, across all
               // validators run so far.
               Iterator resultIterator = validateResults.getValidateErrors().iterator();

               while(resultIterator.hasNext()) {
                  ValidateResult rs = (ValidateResult)resultIterator.next();
                  Iterator errorInfoIterator = rs.getAllErrorInfo().iterator();

                  while(errorInfoIterator.hasNext()) {
                     OperateErrorInfo operInfo = (OperateErrorInfo)errorInfoIterator.next();
                     String errMsg = billMessage(operInfo);
                     errMsgs.add(errMsg);
                  }
               }

               // Only errors matching an earlier result are removed; two identical errors within
               // this new result are both kept, since errMsgs is not updated in this loop.
               Iterator newErrorIterator = res.getAllErrorInfo().iterator();

               while(newErrorIterator.hasNext()) {
                  OperateErrorInfo operInfo = (OperateErrorInfo)newErrorIterator.next();
                  String errMsg = billMessage(operInfo);
                  // Messages are compared by bill and text; only the repeated message is dropped.
                  if (errMsgs.contains(errMsg)) {
                     newErrorIterator.remove();
                  }
               }

               // A result whose errors were all duplicates is dropped entirely; others are filed
               // under the validator's operation name.
               if (!res.getAllErrorInfo().isEmpty()) {
                  validateResults.addValidateError(validator.getOperationName(), res);
               }
            }

            this.getOperateLog().endMothed(validateName, null);
         }
      }
   }

   /** The message with the bill it is for: its index among the packages, else its key. */
   private static String billMessage(OperateErrorInfo operInfo) {
      // A ValidationErrorInfo with index 2 and message Amount required gives 2, a newline, then
      // Amount required; the same text for index 3 is a different key and is kept.
      Object bill = operInfo instanceof ValidationErrorInfo ? ((ValidationErrorInfo) operInfo).getDataEntityIndex() : operInfo.getPkValue();
      return bill + "\n" + operInfo.getMessage();
   }
}
