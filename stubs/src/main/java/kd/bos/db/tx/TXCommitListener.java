// Stand-in for the platform's transaction commit listener: told once the transaction's writes are committed.
package kd.bos.db.tx;

public interface TXCommitListener {

	void onCommit();
}
