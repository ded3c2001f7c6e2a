// Stand-in for the platform's collection (entry) property contract: its value is a list of rows of the item type.
package kd.bos.dataentity.metadata;

public interface ICollectionProperty extends IDataEntityProperty {

	IDataEntityType getItemType();
}
