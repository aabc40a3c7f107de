package kd.bos.db.tx;

/**
 * Stand-in for the platform's transactions: plain, each statement commits on its own.
 */
public class TX {

    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
