// Stand-in for the platform's modify-time marker: the modify-date property implements it (and ISimpleProperty).
package kd.bos.dataentity.metadata;

public interface IModifyTimeProperty {

	String getName();
}
