package kd.bos.service.operation;

/**
 * 反审核操作：状态字段及其值由操作元数据的 parameter.statusProp / value 指定
 */
public class UnAudit extends StatusConvertOperateService {
}
