// Stand-in for the platform's trace span: records nothing and is never realtime.
package kd.bos.dataentity.trace;

public class EntityTraceSpan implements AutoCloseable {

	EntityTraceSpan() {
	}

	public boolean isRealtime() {
		return false;
	}

	public void addLocaleTag(String key, Object value) {
	}

	public void error(Throwable error) {
	}

	@Override
	public void close() {
	}
}
