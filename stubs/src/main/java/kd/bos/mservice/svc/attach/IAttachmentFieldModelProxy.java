// Stand-in for the platform's attachment field service contract: gives the temp-attachment timeout validator.
package kd.bos.mservice.svc.attach;

import kd.bos.entity.validate.AbstractValidator;

public interface IAttachmentFieldModelProxy {

	AbstractValidator newTempAttTimeOutValidator();
}
