// Stand-in for the platform's parameter helper service: the org that holds the root parameter sets.
package kd.bos.param.service;

public interface IParameterHelperService {

	long getParamRootOrgId();
}
