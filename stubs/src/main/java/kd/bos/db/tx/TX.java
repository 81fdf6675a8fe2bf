// Stand-in for the Kingdee Cosmic platform class kd.bos.db.tx.TX: starts transactions.
package kd.bos.db.tx;

public class TX {
    public static TXHandle requiresNew() {
        return new TXHandle();
    }

    public static TXHandle requiresNew(String desc) {
        return new TXHandle();
    }
}
