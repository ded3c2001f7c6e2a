package kd.bos.service.operation;

/**
 * 失效操作：状态字段及其值由操作元数据的 parameter.statusProp / value 指定
 */
public class Invalid extends StatusConvertOperateService {
}
