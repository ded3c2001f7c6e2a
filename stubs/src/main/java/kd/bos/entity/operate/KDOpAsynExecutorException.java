// Stand-in for the platform's asynchronous-execution signal: an operation handed over to an interaction.
package kd.bos.entity.operate;

import kd.bos.entity.operate.interaction.InteractionContext;

public class KDOpAsynExecutorException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final String sponsor;
	private final InteractionContext interactionContext;

	public KDOpAsynExecutorException(String sponsor, InteractionContext interactionContext) {
		super(sponsor);
		this.sponsor = sponsor;
		this.interactionContext = interactionContext;
	}

	public String getSponsor() {
		return sponsor;
	}

	public InteractionContext getInteractionContext() {
		return interactionContext;
	}
}
