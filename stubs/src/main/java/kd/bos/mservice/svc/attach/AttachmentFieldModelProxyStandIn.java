// Stand-in for the platform's attachment field service: the file service is not rebuilt, so there are no temp attachments.
package kd.bos.mservice.svc.attach;

import kd.bos.entity.validate.AbstractValidator;

public class AttachmentFieldModelProxyStandIn implements IAttachmentFieldModelProxy {

	/** A validator that finds no timed-out temp attachments, so it reports nothing. */
	@Override
	public AbstractValidator newTempAttTimeOutValidator() {
		return new AbstractValidator() {
			@Override
			public void validate() {
			}
		};
	}
}
