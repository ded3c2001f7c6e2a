/*
 * Fills the blank languages of multi-language text fields inside beginOperationTransaction.
 * preparePropertys walks the entity and its entries to request each such field. Every package is
 * passed to fill, which recurses into entry rows. For each field, the source text is the current
 * language's text or, failing that, the first non-blank text in Lang.values() order. Every blank
 * language then receives that text.
 */
package kd.bos.service.operation.plugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.lang.Lang;

/**
 * 多语言文本的空语言（Lang 中的各语言），取当前语言的文本，当前语言也为空时取第一个有文本的语言
 */
public class MulilangTextSetValuePlugin extends AbstractOperationServicePlugIn {

	/**
	 * By ids only the asked fields are loaded: each multi-language text field, entry fields as "entry.field".
	 */
	@Override
	public void preparePropertys(PreparePropertysEventArgs e) {
		addTextFields(getBillEntityType(), "", e.getFieldKeys());
	}

	private void addTextFields(IDataEntityType type, String prefix, List<String> fieldKeys) {
		for (IDataEntityProperty prop : type.getProperties()) {
			if (prop instanceof ICollectionProperty) {
				// The prefix is only the direct collection's name and is not accumulated. A field
				// inside a sub-entry is therefore requested as "subentry.field".
				addTextFields(((ICollectionProperty) prop).getItemType(), prop.getName() + ".", fieldKeys);
			} else if (prop instanceof MuliLangTextProp) {
				fieldKeys.add(prefix + prop.getName());
			}
		}
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		for (DynamicObject obj : e.getDataEntities()) {
			fill(obj);
		}
	}

	/**
	 * 填充一行的多语言文本，并逐级填充单据体行
	 */
	private void fill(DynamicObject row) {
		for (IDataEntityProperty prop : row.getDataEntityType().getProperties()) {
			if (prop instanceof ICollectionProperty) {
				for (DynamicObject entryRow : row.getDynamicObjectCollection(prop.getName())) {
					fill(entryRow);
				}
			} else if (prop instanceof MuliLangTextProp && row.get(prop) instanceof LocaleString) {
				LocaleString text = (LocaleString) row.get(prop);
				String source = text.get(Lang.get().toString());
				// Once source is non-blank it stops changing, so this loop keeps the first
				// language that has text.
				for (Lang lang : Lang.values()) {
					if (StringUtils.isBlank(source)) {
						source = text.get(lang.toString());
					}
				}
				// A field that is blank in every language is left as it is.
				if (StringUtils.isBlank(source)) {
					continue;
				}
				for (Lang lang : Lang.values()) {
					if (StringUtils.isBlank(text.get(lang.toString()))) {
						text.put(lang.toString(), source);
					}
				}
				// Setting the text back stores the filled object on the row.
				row.set(prop, text);
			}
		}
	}
}
