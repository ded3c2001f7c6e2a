// Stand-in for the platform's PreparePropertys event: plugins add the fields to load on the by-id path.
package kd.bos.entity.plugin;

import java.util.List;

public class PreparePropertysEventArgs {

	private List<String> fieldKeys;
	private Object[] ids;

	public List<String> getFieldKeys() {
		return fieldKeys;
	}

	public void setFieldKeys(List<String> fieldKeys) {
		this.fieldKeys = fieldKeys;
	}

	public void setIds(Object[] ids) {
		this.ids = ids;
	}
}
