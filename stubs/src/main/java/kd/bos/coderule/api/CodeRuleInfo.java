// Stand-in for the platform's code rule: the numbering rule of an entity, known by its number.
package kd.bos.coderule.api;

public class CodeRuleInfo {

	private final String number;

	public CodeRuleInfo(String number) {
		this.number = number;
	}

	public String getNumber() {
		return number;
	}
}
