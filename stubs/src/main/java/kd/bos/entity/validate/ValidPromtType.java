// Stand-in for the platform's prompt types of field prompts: which kind of rule put the prompt on a field.
package kd.bos.entity.validate;

public enum ValidPromtType {
	CONDITION("condition"), REGEX("regex"), MUSTINPUT("mustinput"), SCOPE("scope");

	private final String type;

	ValidPromtType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}
}
