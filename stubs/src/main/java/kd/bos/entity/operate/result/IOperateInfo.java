// Stand-in for the platform's operation message: one line an operation reports, with the bill it is about.
package kd.bos.entity.operate.result;

public interface IOperateInfo {

	String getMessage();

	Object getPkValue();
}
