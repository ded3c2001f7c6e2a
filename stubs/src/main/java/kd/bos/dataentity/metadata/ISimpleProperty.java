// Stand-in for the platform's simple (single-column) property contract, with its java.sql.Types code.
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {

	int getDbType();
}
