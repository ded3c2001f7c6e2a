// Stand-in for the platform's multi-language text: text per language code.
package kd.bos.dataentity.entity;

public interface ILocaleString {

	String getLocaleValue();
}
