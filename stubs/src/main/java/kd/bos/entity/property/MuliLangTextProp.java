// Stand-in for the platform's multi-language text field: its value is a LocaleString (language -> text).
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;

public class MuliLangTextProp extends TextProp {

	public MuliLangTextProp() {
		setPropertyType(LocaleString.class);
	}
}
