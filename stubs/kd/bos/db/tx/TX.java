/* Stand-in of the host platform's API: the stand-in has no database, so a transaction is only noted. */
package kd.bos.db.tx;

public class TX {

    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
