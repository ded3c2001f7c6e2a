// Stand-in for the platform's ValidatePrefix event: a plugin names the field whose value prefixes messages.
package kd.bos.entity.plugin.args;

public class ValidatePrefixArgs {

	private String propName;

	public String getPropName() {
		return propName;
	}

	public void setPropName(String propName) {
		this.propName = propName;
	}
}
