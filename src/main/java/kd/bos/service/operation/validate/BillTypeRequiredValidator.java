/*
 * validate has no body, so no package ever receives a message from it.
 */
package kd.bos.service.operation.validate;

import kd.bos.entity.validate.AbstractValidator;

/**
 * 单据类型所绑定布局上设为必录的字段的校验。宿主登记的元数据不含表单布局，没有字段由布局设为必录：
 * 它不设实体，MustInputValidator 因而不运行它，必录只由字段自身的必录标记检查
 */
public class BillTypeRequiredValidator extends AbstractValidator {

	@Override
	public void validate() {
	}
}
