// Stand-in for the platform's trace hint: the link-to-APM hint, which the stand-in tracer ignores.
package kd.bos.dataentity.trace;

public class EntityTraceHint {

	private static final EntityTraceHint LINK_APM = new EntityTraceHint();

	private EntityTraceHint() {
	}

	public static EntityTraceHint getHintLinkAPM() {
		return LINK_APM;
	}
}
