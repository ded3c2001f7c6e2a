/*
 * Acquires record-level mutex locks for an entity operation and turns each refused lock into a
 * fatal validation error. The locks are released later through batchRelease. validate gathers bill
 * ids and numbers from the data entities. batchRequire then finds the mutex group configured for
 * the operation, reads the lock options and builds one request map per id that is not yet held.
 * batchRequireMutex sends these through DataMutex, records granted ids in the OperationContext and
 * in MutexThreadRecorder, and builds a message describing the holder for each refusal.
 * batchRequire stores the group id and granted ids in the OperationContext, and batchRelease reads
 * both, so release must use the same context that acquired.
 */
package kd.bos.service.operation.validate;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.OperationContext;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.utils.DbTypeConverter;
import kd.sdk.annotation.SdkPublic;

/**
 * Runs as an operation validator. setOperationCtx must be called before validate whenever the
 * operation has a mutex group, because acquiring a lock writes the group id and granted ids into
 * that context.
 */
@SdkPublic
public class MutexValidator extends AbstractValidator {
    /**
     * Resource project name passed with every ResManager.loadKDString call in this class to look
     * up the localized message texts.
     */
    private static final String BOS_MSERVICE_OPERATION = "bos-mservice-operation";
    private static Log log = LogFactory.getLog(MutexValidator.class);

    /**
     * Receives the mutex group id under "groupId" and the list of ids locked through it, which
     * batchRelease reads and then clears.
     */
    OperationContext operationCtx = null;

    public void setOperationCtx(OperationContext operationCtx) {
        this.operationCtx = operationCtx;
    }

    static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    SimpleDateFormat timesdf = new SimpleDateFormat(TIME_FORMAT);

    /**
     * Keys of each request map sent to DataMutex. doRequireMutex reads "dataObjId", "entityKey"
     * and "ignoreModify" back from the first request.
     */
    static final String MUTEX_DATAOBJID = "dataObjId";
    static final String MUTEX_DATA_OBJ_NUMBER = "dataObjNumber";
    static final String MUTEX_GROUPID = "groupId";
    static final String MUTEX_ENTITYKEY = "entityKey";
    static final String MUTEX_OPERATIONKEY = "operationKey";
    static final String MUTEX_ISSTRICT = "isStrict";
    static final String MUTEX_CALL_SOURCE = "callSource";

    /**
     * Option and request keys for clearing locks older than a maximum lock time in seconds. They
     * are forwarded only when the flag is true and the time is positive.
     */
    private static final String MUTEX_AUTOCLEARLOSTLOCK = "autoclearlostlock";
    private static final String MUTEX_MAXLOCKTIME = "maxlocktime_s";

    @Override
    public void validate() {

        // Returns early only when ignoreValidation is "true" in any letter case. The private
        // batchRequire checks the same flag again with Boolean.parseBoolean, which also ignores
        // case.
        OperateOption option = validateContext.getOption();
        if (option != null && option.containsVariable("ignoreValidation")) {
            if ("true".equalsIgnoreCase(option.getVariableValue("ignoreValidation"))) {
                return;
            }
        }

        // Both maps are keyed by the id's string form, so the id in each DataMutexResult can be
        // matched back to its data entity.
        Map<String, ExtendedDataEntity> dataMap = new HashMap<>();

        Map<Object, String> idMaps = new HashMap<>(dataEntities.length);

        // Entities whose id is null, a Long equal to 0 or a blank string get no lock request, so
        // this check never fails for them.
        for (ExtendedDataEntity dataObj : dataEntities) {
            Object idValue = dataObj.getBillPkId();
            if (idValue == null) {
                continue;
            }

            if (idValue instanceof Long) {
                Long idLong = (Long) idValue;
                if (idLong == 0) {
                    continue;
                }
            } else {
                String idStr = String.valueOf(idValue);
                if (idStr.trim().length() == 0) {
                    continue;
                }
            }

            String objId = String.valueOf(idValue);
            // Two entities with the same id collapse into one entry, and the later entity is the
            // one that receives any error.
            idMaps.put(objId, dataObj.getBillNo());
            dataMap.put(objId, dataObj);
        }

        // idMaps is declared as Map<Object, String>, so this resolves to the private map overload
        // and skips the bill-number lookup done by the Object[] overload.
        Map<String, DataMutexResult> dataMutexResults = batchRequire(this.entityKey, this.getOperateKey(), idMaps,
                this.operationCtx, this.validateContext.getOption());
        if (dataMutexResults != null) {
            // Ids that were skipped or already held have no result entry, and ignored ids report
            // success. Only a result whose isSuccess is false adds a fatal error, on the entity
            // with the matching string id.
            for (DataMutexResult dataMutexResult : dataMutexResults.values()) {
                if (!dataMutexResult.isSuccess()) {
                    this.addFatalErrorMessage(dataMap.get(dataMutexResult.getId()), dataMutexResult.getMessage());
                }
            }
        }
    }

    /**
     * 批量申请单据互斥锁
     *
     * @param entityNumber
     * @param opKey
     * @param ids
     * @param operationCtx
     */
    @SuppressWarnings("resource")
    public static Map<String, DataMutexResult> batchRequire(String entityNumber, String opKey, Object[] ids,
                                                            OperationContext operationCtx, OperateOption option) {
        // Entry point for callers that have only ids. It derives each id's bill number so lock
        // requests carry it, then hands the id-to-number map to the private overload. Numbers are
        // loaded only for a bill type that has a bill number field. Otherwise each id's string
        // form is used as its number.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        Map<Object, String> data;
        if (entityType instanceof BillEntityType
                && StringUtils.isNotBlank(((BillEntityType) entityType).getBillNo())) {
            BillEntityType billEntityType = (BillEntityType) entityType;
            // Ids are first converted to the primary key's database type. This lets the filter
            // match, and lets the loaded pk values compare equal to these converted ids in the
            // containsKey check below.
            Object[] selectIds = new Object[ids.length];
            for (int i = 0; i < ids.length; i++) {
                selectIds[i] = DbTypeConverter.safeConvert(billEntityType.getPrimaryKey().getDbType(),
                        ids[i]);
            }
            DynamicObject[] objs = BusinessDataServiceHelper.load(entityNumber, "id," + billEntityType.getBillNo(),
                    new QFilter[]{new QFilter("id", "in", selectIds)});

            data = new HashMap<>(objs.length);
            for (DynamicObject obj : objs) {
                data.put(obj.getPkValue(), obj.getString(billEntityType.getBillNo()));
            }
            // Ids with no loaded row keep their own string as the number. For example, ids 1001
            // and 1002 where only 1001 loads, with number "SO-01", give {1001: "SO-01", 1002:
            // "1002"}.
            if (data.size() < selectIds.length) {
                for (Object id : selectIds) {
                    if (!data.containsKey(id)) {
                        data.put(id, String.valueOf(id));
                    }
                }
            }
        } else {
            data = new HashMap<>(ids.length);
            for (Object id : ids) {
                data.put(id, String.valueOf(id));
            }
        }
        return batchRequire(entityNumber, opKey, data, operationCtx, option);
    }

    /**
     * 批量申请单据互斥锁
     *
     * @param entityNumber
     * @param opKey
     * @param idMap        键：id，值：单据编号
     * @param operationCtx
     */
    @SuppressWarnings("resource")
    private static Map<String, DataMutexResult> batchRequire(String entityNumber, String opKey, Map<Object, String> idMap,
                                                             OperationContext operationCtx, OperateOption option) {
        // 查询操作所属的互斥分组
        String netGroupId = getGroupIdByEntityNumber(entityNumber, opKey);
        // An empty result map means validate reports no errors, so an operation outside every
        // mutex group is never blocked by this check.
        if (netGroupId == null) {
            // 操作未配置互斥
            return new HashMap<>(0);
        }
        // 锁释放需要用到组
        operationCtx.getParameter().put(MUTEX_GROUPID, netGroupId);

        //是否是严格模式加锁，默认是严格模式
        boolean isStrict = true;
        //是否是忽略修改 默认不开启
        boolean isIgnoreModify = false;
        //是否开启打开意向锁
        boolean isOpenIntentLocks = false;
        //是否不校验单据互斥
        boolean ignore = false;
        // 是否自动清除超过最长锁定时间的锁
        boolean autoClearDirtyLock = false;
        // A value of -1 marks that no maximum lock time was given, which keeps the automatic
        // clearing keys out of the requests.
        long maxlocktime = -1;
        // Each flag keeps its default unless present. Boolean.parseBoolean turns any value other
        // than "true" into false, and Long.parseLong throws NumberFormatException for a
        // non-numeric maxlocktime_s.
        if (option != null) {
            if (option.containsVariable(MUTEX_ISSTRICT)) {
                isStrict = Boolean.parseBoolean(option.getVariableValue(MUTEX_ISSTRICT));
            }
            if (option.containsVariable("mutex_ignoremodify")) {
                isIgnoreModify = Boolean
                        .parseBoolean(option.getVariableValue("mutex_ignoremodify"));
            }
            if (option.containsVariable("isOpenIntentLocks")) {
                isOpenIntentLocks = Boolean
                        .parseBoolean(option.getVariableValue("isOpenIntentLocks"));
            }
            if (option.containsVariable("ignoreValidation")) {
                ignore = Boolean.parseBoolean(option.getVariableValue("ignoreValidation"));
            }
            if (option.containsVariable(MUTEX_AUTOCLEARLOSTLOCK)) {
                autoClearDirtyLock = Boolean
                        .parseBoolean(option.getVariableValue(MUTEX_AUTOCLEARLOSTLOCK));
            }
            if (option.containsVariable(MUTEX_MAXLOCKTIME)) {
                maxlocktime = Long.parseLong(option.getVariableValue(MUTEX_MAXLOCKTIME));
            }
        }

        // 已经申请过的锁，不再申请
        Set<Object> mutexLocks = new HashSet<>(operationCtx.getMutexLocks());

        List<Map<String, Object>> mutexRequireList = new ArrayList<>(idMap.size());
        Map<String, DataMutexResult> dataMutexResults = new HashMap<>(mutexRequireList.size());
        // When ignoreValidation is true, every key of idMap is reported as a success without
        // contacting DataMutex. Nothing is then added to the context's lock list, so batchRelease
        // has nothing of these ids to release.
        if (ignore) {
            for (Object id : idMap.keySet()) {
                DataMutexResult dataMutexResult = new DataMutexResult(String.valueOf(id), true);
                dataMutexResults.put(String.valueOf(id), dataMutexResult);
            }
            return dataMutexResults;
        }
        // 挑选出没有申请过的锁
        for (Map.Entry<Object, String> entry : idMap.entrySet()) {
            Object idValue = entry.getKey();
            // A blank bill number falls back to the id's string, so every request carries a
            // non-blank number.
            String billNo = StringUtils.isNotBlank(entry.getValue()) ? entry.getValue()
                    : String.valueOf(idValue);
            // Applies the same id filter as validate, because the Object[] overload receives ids
            // straight from callers.
            if (idValue == null) {
                continue;
            }

            if (idValue instanceof Long) {
                Long idLong = (Long) idValue;
                if (idLong == 0) {
                    continue;
                }
            } else {
                String idStr = String.valueOf(idValue);
                if (idStr.trim().length() == 0) {
                    continue;
                }
            }

            String objId = String.valueOf(idValue);
            // Ids this context already holds are neither requested again nor given a result entry,
            // which validate treats as a pass.
            if (mutexLocks.contains(objId)) {
                continue;
            }

            Map<String, Object> requireParam = new HashMap<>();
            requireParam.put(MUTEX_DATAOBJID, objId);
            requireParam.put(MUTEX_DATA_OBJ_NUMBER, billNo);
            requireParam.put(MUTEX_GROUPID, netGroupId);
            requireParam.put(MUTEX_ENTITYKEY, entityNumber);
            requireParam.put("operationKey", opKey);
            requireParam.put(MUTEX_ISSTRICT, isStrict);//默认是严格模式
            // ignoreModify is only put when true. doRequireMutex treats its absence as false and
            // then makes a single attempt.
            if (isIgnoreModify) {
                requireParam.put("ignoreModify", isIgnoreModify);
            }
            requireParam.put(MUTEX_CALL_SOURCE, "default");
            // 仅在设置了最长锁定时间时才自动清除失效锁
            if (autoClearDirtyLock && maxlocktime > 0) {
                // With autoclearlostlock=true and maxlocktime_s=600, both keys are sent. With the
                // flag but no time, maxlocktime stays -1 and neither key is sent.
                requireParam.put(MUTEX_AUTOCLEARLOSTLOCK, autoClearDirtyLock);
                requireParam.put(MUTEX_MAXLOCKTIME, maxlocktime);
            }
            // 是否开启意向锁，默认不开启
            requireParam.put("isOpenIntentLocks", isOpenIntentLocks);
            mutexRequireList.add(requireParam);
        }

        // The full key set of idMap is passed, not only the requested ids, so the exception path
        // in batchRequireMutex can mark every id still lacking a result as failed.
        return batchRequireMutex(netGroupId, entityNumber, mutexRequireList, idMap.keySet().toArray(),
                operationCtx);
    }

    /**
     * 根据实体对象编号获取当前互斥资源（分组）
     *
     * @param entityNumber 实体编号
     * @param opKey 操作key
     * @return 互斥分组id，未配置时为null
     */
    private static String getGroupIdByEntityNumber(String entityNumber, String opKey) {
        // The net-control configuration maps each mutex group id to the list of operations it
        // covers. Each operation is a map holding an "operationKey" entry.
        Map<String, List<Map<String, Object>>> netCtrlConf = EntityMetadataCache
                .getDataEntityNetCtrlOperate(entityNumber);
        if (netCtrlConf == null) {
            return null;
        }
        String netGroupId = null;
        // The break only leaves the inner loop, so scanning continues over later groups. When
        // several groups list opKey, the last one in the map's iteration order is returned.
        for (Map.Entry<String, List<Map<String, Object>>> entry : netCtrlConf.entrySet()) {
            String groupId = entry.getKey();
            List<Map<String, Object>> operList = entry.getValue();
            for (Map<String, Object> oper : operList) {
                String operKey = (String) oper.get("operationKey");
                if (operKey.equals(opKey)) {
                    netGroupId = groupId;
                    break;
                }
            }
        }
        return netGroupId;
    }

    /**
     * Sends the prepared requests in one DataMutex batch and converts the boolean answers into
     * DataMutexResult objects keyed by string id, attaching a holder description to each refusal.
     * Each granted id goes into the context's lock list and MutexThreadRecorder, which
     * batchRelease later undoes.
     */
    private static Map<String, DataMutexResult> batchRequireMutex(String groupId, String entityNumber,
                                                                  List<Map<String, Object>> mutexRequireList, Object[] ids, OperationContext operationCtx) {
        // An empty request list, for example when every id was already held or skipped, returns an
        // empty map without opening a DataMutex.
        if (mutexRequireList.isEmpty()) {
            return new HashMap<>(0);
        }
        // Every request was built with the same operation key, so the key is taken from the first
        // request for thread recording.
        String opKey = (String) mutexRequireList.get(0).get("operationKey");
        Map<String, DataMutexResult> dataMutexResults = new HashMap<>(mutexRequireList.size());
        // An IOException from the mutex resource is rethrown below as a KDException with code
        // MUTEX_REQUIRE_ERROR. A KDException raised by the request itself is caught inside and
        // turned into failed results instead.
        try (DataMutex dataMutex = DataMutex.create()) {
            try (EntityTraceSpan span = EntityTracer.create("MutexValidator", "batchRequireMutex");) {
                try {
                    Map<String, Boolean> mutexResult = doRequireMutex(dataMutex, mutexRequireList);
                    // The request list and the raw answers are attached to the trace span only
                    // when it is real-time.
                    if (span.isRealtime()) {
                        span.addLocaleTag("mutexRequireList", mutexRequireList);
                        span.addLocaleTag("mutexResult", mutexResult);
                    }
                    for (Map.Entry<String, Boolean> mutexItem : mutexResult.entrySet()) {
                        String objId = mutexItem.getKey();
                        Boolean ret = mutexItem.getValue();
                        DataMutexResult dataMutexResult = new DataMutexResult(objId, ret);
                        dataMutexResults.put(objId, dataMutexResult);
                        if (ret) {
                            // Adding the id to the context list is what lets batchRelease release
                            // it later.
                            operationCtx.getMutexLocks().add(objId);
                            MutexThreadRecorder.record(entityNumber, objId, opKey);
                        } else {
                            // 当前线程已持有该互斥时视为申请成功
                            if (MutexThreadRecorder.isExist(entityNumber, objId)) {
                                // The refusal is overridden with a success, but the id is not
                                // added to the context list, so this context's batchRelease does
                                // not release it.
                                dataMutexResult = new DataMutexResult(objId, true);
                                dataMutexResults.put(objId, dataMutexResult);
                                continue;
                            }
                            // Lock info describes the current holder. Without it, only the generic
                            // locked-object message is used.
                            Map<String, String> lockInfo = dataMutex.getLockInfo(objId, groupId, entityNumber);
                            StringBuilder sb = new StringBuilder();
                            if (lockInfo != null) {
                                // A holder user id of -1 is shown as "guest". Otherwise the user's
                                // name is loaded from the bos_user cache, and nothing is appended
                                // if no user is found.
                                Long userid = Long.valueOf(lockInfo.get("userid"));
                                String client = lockInfo.get("client");
                                String sessionId = lockInfo.get("GLOBALSESSION");
                                if (userid.longValue() == -1) {
                                    sb.append("guest");
                                } else {
                                    DynamicObject userObj = BusinessDataServiceHelper.loadSingleFromCache(userid,
                                            "bos_user");
                                    if (userObj != null) {
                                        sb.append(userObj.getString("name"));
                                    }
                                }
                                // A client type is turned into PC, mobile or background-task
                                // wording by getClientDescription. With no client, a generic
                                // editing-this-record text is appended.
                                if (StringUtils.isNotBlank(client)) {
                                    sb.append(getClientDescription(client));
                                } else {
                                    sb.append(ResManager.loadKDString("正在编辑该记录", "MutexValidator_0",
                                            BOS_MSERVICE_OPERATION, new Object[0]));
                                }
                                // If the holder has the same user id and global session as the
                                // current request, the whole holder description is discarded. It
                                // is replaced by advice to close the other tab or log in again.
                                if (StringUtils.equals(lockInfo.get("userid"),
                                        RequestContext.get().getUserId())
                                        && StringUtils.equals(sessionId,
                                        RequestContext.get().getGlobalSessionId())) { // 当前单据在本次会话的其他页签中打开
                                    sb.delete(0, sb.length());
                                    sb.append(ResManager.loadKDString(
                                            "当前单据已在其他页签中打开，如需继续操作，请关闭单据后重试，或重新登录后，再次尝试。", "MutexValidator_8",
                                            BOS_MSERVICE_OPERATION, new Object[0]));
                                } else {
                                    sb.append("，");
                                    sb.append(ResManager.loadKDString("请稍后再试或联系系统管理员。", "MutexValidator_1",
                                            BOS_MSERVICE_OPERATION, new Object[0]));
                                }
                            } else {
                                sb.append(ResManager.loadKDString("该对象被锁定，请稍后再试，或联系系统管理员。", "MutexValidator_2",
                                        BOS_MSERVICE_OPERATION, new Object[0]));
                            }
                            // The result object was already put in the map, so setting its message
                            // here updates the stored entry.
                            dataMutexResult.setMessage(sb.toString());
                        }
                    }
                } catch (KDException kdEx) {
                    // 互斥申请出错时，尚无结果的数据均视为申请失败
                    for (Object idValue : ids) {
                        // Ids that got a result before the exception keep it. Every other id in
                        // ids is reported as failed, with the exception text followed by a retry
                        // hint.
                        if (!dataMutexResults.containsKey(String.valueOf(idValue))) {
                            DataMutexResult dataMutexResult = new DataMutexResult(String.valueOf(idValue), false);
                            dataMutexResults.put(String.valueOf(idValue), dataMutexResult);
                            StringBuilder sb = new StringBuilder();
                            sb.append(kdEx.getMessage());
                            sb.append("，");
                            sb.append(ResManager.loadKDString("请稍后再试，或联系系统管理员。", "MutexValidator_9",
                                    BOS_MSERVICE_OPERATION, new Object[0]));
                            dataMutexResult.setMessage(sb.toString());
                        }
                    }
                }
            }
        } catch (IOException ioEx) {
            // The localized template's %s receives the IOException message before it is wrapped in
            // the KDException.
            ErrorCode ec = new ErrorCode("MUTEX_REQUIRE_ERROR",
                    String.format(
                            ResManager.loadKDString("%s申请互斥锁出错;err:", "MutexValidator_3",
                                    BOS_MSERVICE_OPERATION, new Object[0]),
                            ioEx.getMessage()));
            throw new KDException(ioEx, ec);
        }
        return dataMutexResults;
    }

    /**
     * Makes the batch request and retries a refusal only in ignore-modify mode for a single
     * record. With one request refused each time, every attempt sleeps 200 ms and increments the
     * counter. After the fifth attempt the counter reaches 5 and the loop stops: at most five
     * requests and about one second of waiting.
     */
    private static Map<String, Boolean> doRequireMutex(DataMutex dataMutex,
                                                       List<Map<String, Object>> mutexRequireList) {
        Map<String, Boolean> mutexResult = null;
        int requireCount = 0;
        int maxRequireCount = 5;
        // Read from the first request only. The private batchRequire puts the same flag on every
        // request it builds.
        Boolean isIgnoreModify = (Boolean) mutexRequireList.get(0).get("ignoreModify");
        do {
            // 执行互斥申请
            mutexResult = dataMutex.batchrequire(mutexRequireList);
            // Without ignoreModify, exactly one attempt is made whatever its outcome.
            if (isIgnoreModify == null || !isIgnoreModify.booleanValue()) {
                break;
            }
            // 单条数据申请时才重试
            if (mutexRequireList.size() == 1 && mutexResult != null && mutexResult.size() == 1) {
                // A refusal for a record already recorded for this thread is not retried, because
                // batchRequireMutex treats it as a success anyway.
                boolean requireFailed = !mutexResult.entrySet().iterator().next().getValue().booleanValue();
                // 申请失败且线程记录中不存在时重试
                if (requireFailed && !MutexThreadRecorder.isExist((String) mutexRequireList.get(0).get("entityKey"),
                        (String) mutexRequireList.get(0).get("dataObjId"))) {
                    // 延迟200毫秒后重试
                    sleep(200L);
                    requireCount++;
                    // 最多申请5次
                    if (requireCount >= maxRequireCount) {
                        break;
                    }
                    // In this do-while(true), continue jumps to the always-true condition, so
                    // another request is made.
                    continue;
                }
            }
            break;
        } while (true);
        // 防止空指针异常
        if (mutexResult == null) {
            // A null answer becomes a failure for every requested id, so callers always receive a
            // map and report each such id as refused.
            mutexResult = new HashMap<>(mutexRequireList.size());
            for (Map<String, Object> item : mutexRequireList) {
                String objId = (String) item.get("dataObjId");
                if (objId != null) {
                    mutexResult.put(objId, false);
                }
            }
        }
        return mutexResult;
    }

    /**
     * When interrupted, the flag is restored. Later Thread.sleep calls in the retry loop then
     * throw at once, so the remaining retries run without the delay.
     */
    private static void sleep(long sleepTime) {
        try {
            Thread.sleep(sleepTime);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the caller can see the cancellation.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Releases every id recorded in the context's lock list, using the group id stored there by
     * batchRequire, and then clears the list. It must receive the same context that acquired the
     * locks; a null context does nothing.
     */
    public static void batchRelease(String entityNumber, String opKey, OperationContext operationCtx) {
        if (operationCtx == null) {
            return;
        }
        List<String> mutexLocks = operationCtx.getMutexLocks();
        String netGroupId = (String) operationCtx.getParameter().get("groupId");
        // An empty list, for example when no mutex group applied or validation was ignored, opens
        // no DataMutex.
        if (!mutexLocks.isEmpty()) {
            List<Map<String, Object>> mutexRequireList = new ArrayList<>(mutexLocks.size());
            for (String mutexLock : mutexLocks) {
                Map<String, Object> requireParam = new HashMap<>();
                requireParam.put(MUTEX_DATAOBJID, mutexLock);
                requireParam.put(MUTEX_GROUPID, netGroupId);
                requireParam.put(MUTEX_ENTITYKEY, entityNumber);
                requireParam.put("operationKey", opKey);
                mutexRequireList.add(requireParam);
            }
            try (DataMutex dataMutex = DataMutex.create()) {
                Map<String, Boolean> releaseResult = dataMutex.batchRelease(mutexRequireList);
                List<String> failIds = new ArrayList<>();
                for (Map.Entry<String, Boolean> releaseItem : releaseResult.entrySet()) {
                    boolean releaseRet = releaseItem.getValue().booleanValue();
                    String objId = releaseItem.getKey();
                    if (!releaseRet) {
                        failIds.add(objId);
                    } else {
                        // Only a successful release removes the thread record; an id whose release
                        // failed keeps its record.
                        MutexThreadRecorder.release(entityNumber, objId, opKey);
                    }
                }
                // The log gives the total failure count but lists at most the first 100 ids. For
                // example, 250 failures log "a total of 250" followed by 100 ids.
                if (!failIds.isEmpty()) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Failure to release the data object mutex, a total of ").append(failIds.size())
                            .append(" failures: ");
                    sb.append(failIds.get(0));
                    for (int i = 1; i < failIds.size() && i < 100; i++) {
                        sb.append(",").append(failIds.get(i));
                    }
                    MutexValidator.log.info(sb.toString());
                }
            } catch (IOException ioEx) {
                // If the IOException is thrown here, the clear below is skipped and the ids remain
                // in the context list.
                throw new KDException(ioEx, new ErrorCode("MUTEX_REQUIRE_ERROR", String
                        .format(ResManager.loadKDString("释放数据对象互斥锁出错.", "MutexValidator_4",
                                BOS_MSERVICE_OPERATION, new Object[0]), ioEx.getMessage())));
            }
            // The list is cleared even for ids whose release failed, so a later call on this
            // context does not try them again.
            mutexLocks.clear();
        }
    }

    /**
     * Maps the holder's client type to a localized phrase. "web" and any unrecognized type both
     * give the PC wording, and "batch" and "MQ" share the background-task wording.
     */
    private static String getClientDescription(String clientType) {
        if ("web".equals(clientType)) {
            return ResManager.loadKDString("正在PC端编辑该记录", "MutexValidator_5", BOS_MSERVICE_OPERATION,
                    new Object[0]);
        } else if ("mobile".equals(clientType)) {
            return ResManager.loadKDString("正在移动端编辑该记录", "MutexValidator_6", BOS_MSERVICE_OPERATION,
                    new Object[0]);
        } else if ("batch".equals(clientType) || "MQ".equals(clientType)) {
            return ResManager.loadKDString("正在后台任务编辑该记录", "MutexValidator_7", BOS_MSERVICE_OPERATION,
                    new Object[0]);
        } else {
            return ResManager.loadKDString("正在PC端编辑该记录", "MutexValidator_5", BOS_MSERVICE_OPERATION,
                    new Object[0]);
        }
    }

}
