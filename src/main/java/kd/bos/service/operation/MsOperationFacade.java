/*
 * Sends each stage of an entity operation to a list of IEntityLifecycleFacade instances registered
 * under the "EntityOperateService" extension point. Each public hook packs its arguments into a
 * string-keyed map, gets the facade list from buildFacadeImpl, and calls the matching facade
 * method inside an EntityTracer span named after the facade class and hook. The facade instances
 * are created by reflection and cached in instanceMap, so every hook on one instance reuses the
 * same objects. beforeDoExecute and doExecute can stop the chain and return a facade's result; the
 * other hooks pass each result to HandleResult and return nothing.
 */
package kd.bos.service.operation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.IEntityOperateService;
import kd.bos.entity.operate.OperateLog;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.facade.FacadeResult;
import kd.bos.facade.base.BaseFacade;
import kd.bos.facade.entity.IEntityLifecycleFacade;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Extends BaseFacade to use its registry lookup getRegisterClassByExpenPoint; the facade cache
 * belongs to each instance, so a new instance loads the classes again.
 */
public class MsOperationFacade extends BaseFacade {

    /**
     * Used only by buildFacadeImpl, at info level, when no classes are registered or a class
     * cannot be created.
     */
    private static final Log log = LogFactory.getLog(MsOperationFacade.class);
    /**
     * Span type shared by every trace span opened here; the span name adds the facade class and
     * hook, such as "<facade class>.doExecute".
     */
    private static final String SPAN_TYPE_MSOPFACADE = "msopfacade";
    /**
     * Maps an extension-point name to its facade instances. Only buildFacadeImpl adds entries;
     * getOrDefault returns a new empty list for an unknown key without storing it.
     */
    private ConcurrentHashMap<String, List<IEntityLifecycleFacade>> instanceMap = new ConcurrentHashMap<String, List<IEntityLifecycleFacade>>();


    /**
     * Calls the facades in list order and stops at the first result whose code is not 3. Example:
     * if A returns code 3 and B returns code 1, B's result is returned; if A returns code 1, B is
     * never called.
     */
    public FacadeResult beforeDoExecute(IEntityOperateService owner, Map<String, Object> operateMetaMap,
                                        OperateOption option, OperateLog operateLog, DynamicObject[] dataEntities,
                                        MainEntityType mainEntityType, MainEntityType subEntityType, boolean invokeByIds, OperationResult operationResult,
                                        String operationKey) {
        // Facades read these values by these exact keys, and each key is present even when its
        // value is null.
        Map<String, Object> params = new HashMap<String, Object>(7);
        params.put("operateLog", operateLog);
        params.put("owner", owner);
        params.put("option", option);
        params.put("operateMetaMap", operateMetaMap);
        params.put("operationKey", operationKey);
        params.put("operationResult", operationResult);
        params.put("dataEntities", dataEntities);
        params.put("mainEntityType", mainEntityType);
        params.put("subEntityType", subEntityType);
        params.put("invokeByIds", invokeByIds);
        //遍历多个剖面列表extClass唯一的多个类
        FacadeResult result = null;
        List<IEntityLifecycleFacade> facades = buildFacadeImpl("EntityOperateService");
        // With an empty list the loop is skipped and the method returns null.
        if (facades.size() > 0) {
            for (IEntityLifecycleFacade facade : facades) {
                // try-with-resources closes the span on every exit, including the early return and
                // any exception from the facade; that exception is not caught, so it ends the loop
                // and reaches the caller.
                try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_MSOPFACADE, facade.getClass().getName() + ".beforeDoExecute")) {
                    // Each pass overwrites result, so a later null replaces an earlier code-3
                    // result.
                    result = facade.beforeDoExecute(params);
                    //返回为null继续遍历执行
                    if (null == result) {
                        continue;
                    }
                    //返回码不为3时，中断后继所有代码执行
                    if (result.getCode() != 3) {
                        return result;
                    }
                }
            }
        }

        // Reached when every facade returned null or code 3; the value is the last facade's
        // result. Example: A returns code 3 and B returns null, so null is returned.
        return result;
    }


    /**
     * Uses the same stop-on-non-3 chaining as beforeDoExecute, but the map has no operateMetaMap
     * or subEntityType key.
     */
    public FacadeResult doExecute(IEntityOperateService owner, OperateOption option, OperateLog operateLog
            , DynamicObject[] dataEntities, MainEntityType mainEntityType, boolean invokeByIds, OperationResult operationResult,
                                  String operationKey) {
        Map<String, Object> params = new HashMap<String, Object>(7);
        params.put("operateLog", operateLog);
        params.put("owner", owner);
        params.put("option", option);
        params.put("operationKey", operationKey);
        params.put("operationResult", operationResult);
        params.put("dataEntities", dataEntities);
        params.put("mainEntityType", mainEntityType);
        params.put("invokeByIds", invokeByIds);
        //遍历多个剖面列表extClass唯一的多个类
        FacadeResult result = null;
        List<IEntityLifecycleFacade> facades = buildFacadeImpl("EntityOperateService");
        if (facades.size() > 0) {
            for (IEntityLifecycleFacade facade : facades) {
                try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_MSOPFACADE, facade.getClass().getName() + ".doExecute")) {
                    result = facade.doExecute(params);
                    //返回为null继续遍历执行
                    if (null == result) {
                        continue;
                    }
                    //返回码不为3时，中断后继所有代码执行
                    if (result.getCode() != 3) {
                        return result;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Creates the facades for extClass on the first successful load and serves them from
     * instanceMap after that.
     */
    public List<IEntityLifecycleFacade> buildFacadeImpl(String extClass) {
        // Loading happens only while the map has no entries. Once any list is stored, every call
        // reads the cache for any extClass, so a name that was not loaded first gets an empty
        // list.
        if (this.instanceMap.size() <= 0) {
            List<String> classNames = this.getRegisterClassByExpenPoint(extClass);
            List<IEntityLifecycleFacade> facades = new ArrayList<IEntityLifecycleFacade>();
            // Nothing is stored when the lookup returns null, so the next call runs the lookup
            // again.
            if (classNames == null) {
                MsOperationFacade.log.info("MsOperationFacade extClass is null:" + extClass);
                return this.instanceMap.getOrDefault(extClass, new ArrayList<IEntityLifecycleFacade>());
            }
            for (String className : classNames) {
                try {
                    // Each class needs an accessible no-argument constructor and must implement
                    // IEntityLifecycleFacade. The cast is inside the try, so a class that fails to
                    // load, construct or cast is logged and skipped, and the list can be shorter
                    // than classNames.
                    Class<?> clazz = Class.forName(className);
                    facades.add((IEntityLifecycleFacade) clazz.newInstance());
                } catch (Exception e) {
                    MsOperationFacade.log.info("class error：" + className + e.getMessage());
                }
            }

            // An empty list is stored here too, which means this instance never loads again.
            this.instanceMap.put(extClass, facades);
            return facades;
        }
        return this.instanceMap.getOrDefault(extClass, new ArrayList<IEntityLifecycleFacade>());
    }

    /**
     * Receives each result from the notification hooks; a null result returns at once.
     */
    public void HandleResult(FacadeResult result) {
        if (result == null) {
            return;
        }
        if (result.isSuccess()) {
            switch (result.getCode()) {
                default: {
                }
            }
        }
    }


    /**
     * Works out a numeric operation code from the concrete type of owner and passes it to every
     * facade under "OperationType".
     */
    public void afterInitialize(IEntityOperateService owner, IDataEntityType dataEntityType, Map<String, Object> operateMetaMap, OperateOption option) {

        // Stays -1 when owner matches none of the types below.
        Integer operationType = -1;
        // Some owner types share a code: Save, Submit and UnSubmit all give 1, and Delete and
        // Invalid give 4 unless KeepLink changes it.
        if (owner instanceof Save) {
            operationType = 1;
        } else if (owner instanceof Draft) {
            operationType = 0;
        } else if (owner instanceof Audit) {
            operationType = 2;
        } else if (owner instanceof UnAudit) {
            operationType = 3;
        } else if (owner instanceof Valid) {
            operationType = 6;
        } else if (owner instanceof Submit) {
            operationType = 1;
        } else if (owner instanceof UnSubmit) {
            operationType = 1;
        } else if (owner instanceof Delete) {
            operationType = 4;
        } else if (owner instanceof Invalid) {
            boolean keepLink = false;
            operationType = 4;
            // The unchecked cast expects "parameter" to hold a map. If it is absent, or KeepLink
            // is missing, the code stays 4.
            Map<String, Object> parameter = (Map<String, Object>) operateMetaMap.get("parameter");
            if (parameter != null) {
                Object link = parameter.get("KeepLink");
                if (link != null) {
                    // parseBoolean ignores case and returns false for anything other than "true":
                    // KeepLink "TRUE" gives 5, while "1" or "yes" gives 4.
                    keepLink = Boolean.parseBoolean(link.toString());
                    if (keepLink) {
                        operationType = 5;
                    } else {
                        operationType = 4;
                    }
                }
            }
        }


        Map<String, Object> params = new HashMap<String, Object>();
        params.put("dataEntityType", dataEntityType);
        params.put("operateMetaMap", operateMetaMap);
        // This key starts with a capital O, unlike the other keys, and facades must use that exact
        // spelling.
        params.put("OperationType", operationType);
        params.put("owner", owner);
        params.put("option", option);
        List<IEntityLifecycleFacade> facades = buildFacadeImpl("EntityOperateService");
        // There is no early exit here: every facade runs, and its result only goes to
        // HandleResult.
        for (IEntityLifecycleFacade facade : facades) {
            try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_MSOPFACADE, facade.getClass().getName() + ".afterInitialize")) {
                this.HandleResult(facade.afterInitialize(params));
            }
        }

    }


    /**
     * Passes the field-preparation context to the facades. The map holds the caller's own
     * fieldKeys list, not a copy, so any change a facade makes to it is visible to the caller.
     */
    public void afterPreparePropertysFirst(IEntityOperateService owner
            , Map<String, Object> operateMetaMap
            , MainEntityType subEntityType//关联实体
            , String formId
            , Long orgId
            , OperateOption option
            , MainEntityType billEntityType
            , List<String> fieldKeys) {

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("fieldKeys", fieldKeys);
        params.put("subEntityType", subEntityType);
        params.put("operateMetaMap", operateMetaMap);
        params.put("formId", formId);
        params.put("orgId", orgId);
        params.put("owner", owner);
        params.put("option", option);
        params.put("billEntityType", billEntityType);
        List<IEntityLifecycleFacade> facades = buildFacadeImpl("EntityOperateService");
        for (IEntityLifecycleFacade facade : facades) {
            try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_MSOPFACADE, facade.getClass().getName() + ".afterPreparePropertysFirst")) {
                this.HandleResult(facade.afterPreparePropertysFirst(params));
            }
        }

    }

    public void afterPreparePropertys(IEntityOperateService owner
            , Object[] ids
            , List<String> fieldKeys) {

        // ids and fieldKeys are put in as the same array and list the caller passed, so a facade
        // sees and can change the caller's objects.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("ids", ids);
        params.put("owner", owner);
        params.put("fieldKeys", fieldKeys);
        List<IEntityLifecycleFacade> facades = buildFacadeImpl("EntityOperateService");
        for (IEntityLifecycleFacade facade : facades) {
            try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_MSOPFACADE, facade.getClass().getName() + ".afterPreparePropertys")) {
                this.HandleResult(facade.afterPreparePropertys(params));
            }
        }

    }

    /**
     * Gives the facades the entities under "objs" together with owner; nothing is returned to the
     * caller.
     */
    public void afterUpdateBillStatus(IEntityOperateService owner
            , DynamicObject[] objs) {

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("objs", objs);
        params.put("owner", owner);
        List<IEntityLifecycleFacade> facades = buildFacadeImpl("EntityOperateService");
        for (IEntityLifecycleFacade facade : facades) {
            try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_MSOPFACADE, facade.getClass().getName() + ".afterUpdateBillStatus")) {
                this.HandleResult(facade.afterUpdateBillStatus(params));
            }
        }

    }


    /**
     * The exception is passed under "ex" so facades can see what caused the rollback. A facade
     * that throws here skips the facades after it.
     */
    public void afterRollback(IEntityOperateService owner
            , DynamicObject[] objs
            , Exception ex) {

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("objs", objs);
        params.put("owner", owner);
        params.put("ex", ex);
        List<IEntityLifecycleFacade> facades = buildFacadeImpl("EntityOperateService");
        for (IEntityLifecycleFacade facade : facades) {
            try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_MSOPFACADE, facade.getClass().getName() + ".afterRollback")) {
                this.HandleResult(facade.afterRollback(params));
            }
        }

    }

    /**
     * The map holds only "objs" and "owner"; each facade is called in list order with the same map
     * instance.
     */
    public void beforeCallOperationTransaction(IEntityOperateService owner
            , DynamicObject[] objs) {

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("objs", objs);
        params.put("owner", owner);
        List<IEntityLifecycleFacade> facades = buildFacadeImpl("EntityOperateService");
        for (IEntityLifecycleFacade facade : facades) {
            try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_MSOPFACADE, facade.getClass().getName() + ".beforeCallOperationTransaction")) {
                this.HandleResult(facade.beforeCallOperationTransaction(params));
            }
        }

    }


    /**
     * Has the same two-key map as beforeCallOperationTransaction, sent to each facade's
     * afterCallOperationTransaction.
     */
    public void afterCallOperationTransaction(IEntityOperateService owner
            , DynamicObject[] objs) {

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("objs", objs);
        params.put("owner", owner);
        List<IEntityLifecycleFacade> facades = buildFacadeImpl("EntityOperateService");
        for (IEntityLifecycleFacade facade : facades) {
            try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_MSOPFACADE, facade.getClass().getName() + ".afterCallOperationTransaction")) {
                this.HandleResult(facade.afterCallOperationTransaction(params));
            }
        }

    }

    /**
     * This is the only hook with no arguments: no map is built and each facade's afterRelease is
     * called directly.
     */
    public void afterRelease() {
        List<IEntityLifecycleFacade> facades = buildFacadeImpl("EntityOperateService");
        for (IEntityLifecycleFacade facade : facades) {
            try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_MSOPFACADE, facade.getClass().getName() + ".afterRelease")) {
                this.HandleResult(facade.afterRelease());
            }
        }

    }

    /**
     * Delegates with null for billEntityType, operateLog, option and operationKey. Those keys
     * still exist in the map, with null values.
     */
    public void callOperation(IEntityOperateService owner
            , DynamicObject[] objs) {
        callOperation(owner, null, objs, null, null, null);

    }


    /**
     * successObjs goes in under "objs", the same key the other hooks use for entity arrays.
     */
    public void callOperation(IEntityOperateService owner, MainEntityType billEntityType
            , DynamicObject[] successObjs, OperateLog operateLog, OperateOption option, String operationKey) {

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("objs", successObjs);
        params.put("owner", owner);
        params.put("operateLog", operateLog);
        params.put("option", option);
        params.put("billEntityType", billEntityType);
        params.put("operationKey", operationKey);
        List<IEntityLifecycleFacade> facades = buildFacadeImpl("EntityOperateService");
        for (IEntityLifecycleFacade facade : facades) {
            try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_MSOPFACADE, facade.getClass().getName() + ".callOperation")) {
                this.HandleResult(facade.callOperation(params));
            }
        }

    }


    /**
     * Every facade receives the same params map, so a value one facade puts into it is visible to
     * the facades after it.
     */
    public void callOperationTransaction(IEntityOperateService owner
            , DynamicObject[] objs) {

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("objs", objs);
        params.put("owner", owner);
        List<IEntityLifecycleFacade> facades = buildFacadeImpl("EntityOperateService");
        for (IEntityLifecycleFacade facade : facades) {
            try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_MSOPFACADE, facade.getClass().getName() + ".callOperationTransaction")) {
                this.HandleResult(facade.callOperationTransaction(params));
            }
        }

    }

    /**
     * An exception from any facade propagates to the caller after its span closes, and the
     * remaining facades are skipped.
     */
    public void afterCommit(IEntityOperateService owner, DynamicObject[] objs) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("objs", objs);
        params.put("owner", owner);
        List<IEntityLifecycleFacade> facades = buildFacadeImpl("EntityOperateService");
        for (IEntityLifecycleFacade facade : facades) {
            try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_MSOPFACADE, facade.getClass().getName() + ".afterCommit")) {
                this.HandleResult(facade.afterCommit(params));
            }
        }
    }


    /**
     * Puts "objs" and "owner" into the map and calls each facade's beforeExecuteOperate.
     */
    public void beforeExecuteOperate(IEntityOperateService owner
            , DynamicObject[] objs) {

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("objs", objs);
        params.put("owner", owner);
        List<IEntityLifecycleFacade> facades = buildFacadeImpl("EntityOperateService");
        for (IEntityLifecycleFacade facade : facades) {
            try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_MSOPFACADE, facade.getClass().getName() + ".beforeExecuteOperate")) {
                this.HandleResult(facade.beforeExecuteOperate(params));
            }
        }

    }


    /**
     * Has the same shape as beforeExecuteOperate, calling each facade's afterExecuteOperate.
     */
    public void afterExecuteOperate(IEntityOperateService owner
            , DynamicObject[] objs) {

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("objs", objs);
        params.put("owner", owner);
        List<IEntityLifecycleFacade> facades = buildFacadeImpl("EntityOperateService");
        for (IEntityLifecycleFacade facade : facades) {
            try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_MSOPFACADE, facade.getClass().getName() + ".afterExecuteOperate")) {
                this.HandleResult(facade.afterExecuteOperate(params));
            }
        }

    }

    /**
     * validators is the caller's own list, so facades can add validators to it or remove them; the
     * caller sees the changes after this returns.
     */
    public void addDefaultValidator(List<AbstractValidator> validators, MainEntityType mainEntityType, Map<String, Object> operateMetaMap,
                                    String operationKey, IEntityOperateService owner, OperateLog operateLog) {
        Map<String, Object> params = new HashMap<String, Object>(6);
        params.put("validators", validators);
        params.put("mainEntityType", mainEntityType);
        params.put("operateMetaMap", operateMetaMap);
        params.put("operationKey", operationKey);
        params.put("owner", owner);
        params.put("operateLog", operateLog);
        List<IEntityLifecycleFacade> facades = buildFacadeImpl("EntityOperateService");
        for (IEntityLifecycleFacade facade : facades) {
            try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_MSOPFACADE, facade.getClass().getName() + ".addDefaultValidator")) {
                this.HandleResult(facade.addDefaultValidator(params));
            }
        }
    }
}
