// Stand-in for the platform's OnAddValidators event: plugins add validators to the live list.
package kd.bos.entity.plugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.validate.AbstractValidator;

public class AddValidatorsEventArgs {

	private final DynamicObject[] dataEntities;
	private final List<AbstractValidator> validators;

	public AddValidatorsEventArgs(DynamicObject[] dataEntities, List<AbstractValidator> validators) {
		this.dataEntities = dataEntities;
		this.validators = validators;
	}

	public DynamicObject[] getDataEntities() {
		return dataEntities;
	}

	public List<AbstractValidator> getValidators() {
		return validators;
	}
}
