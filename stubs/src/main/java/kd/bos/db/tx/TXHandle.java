// Stand-in for the Kingdee Cosmic platform class kd.bos.db.tx.TXHandle: an open transaction; close commits unless marked for rollback.
package kd.bos.db.tx;

import kd.bos.standin.Db;

public class TXHandle implements AutoCloseable {
    private boolean rollback;

    TXHandle() {
        Db.begin();
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        Db.end(rollback);
    }
}
