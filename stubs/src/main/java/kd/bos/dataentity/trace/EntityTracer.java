// Stand-in for the platform's tracer: hands out spans that record nothing.
package kd.bos.dataentity.trace;

public class EntityTracer {

	private EntityTracer() {
	}

	public static EntityTraceSpan create(String type, String name) {
		return new EntityTraceSpan();
	}

	public static EntityTraceSpan create(String type, String name, EntityTraceHint hint) {
		return new EntityTraceSpan();
	}
}
