// Stand-in for the platform's Initialize event of an operation (carries nothing).
package kd.bos.entity.plugin.args;

public class InitOperationArgs {
}
