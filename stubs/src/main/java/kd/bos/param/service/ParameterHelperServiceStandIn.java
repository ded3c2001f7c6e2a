// Stand-in implementation of the parameter helper service: the root org id is the system property "rootorgid" (0 unset).
package kd.bos.param.service;

public class ParameterHelperServiceStandIn implements IParameterHelperService {

	@Override
	public long getParamRootOrgId() {
		return Long.getLong("rootorgid", 0L);
	}
}
