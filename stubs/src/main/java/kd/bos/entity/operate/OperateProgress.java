// Stand-in for the platform's operation progress handle (the project's OperateProgressImpl implements it).
package kd.bos.entity.operate;

public interface OperateProgress {
}
