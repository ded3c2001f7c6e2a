// Stand-in for the platform's field marker: properties that are fields of a form (not entries or internal members).
package kd.bos.entity.property;

public interface IFieldHandle {
}
