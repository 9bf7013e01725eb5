/* Stand-in of the host platform's API: notes a rollback mark and the close. */
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    private boolean rollback;
    private boolean closed;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        closed = true;
    }
}
