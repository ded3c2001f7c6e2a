// Stand-in for the platform's reference holder: an out-parameter carrying one value.
package kd.bos.dataentity;

public class RefObject<T> {

	private T value;

	public T getValue() {
		return value;
	}

	public void setValue(T value) {
		this.value = value;
	}
}
