package kd.bos.db.tx;

/**
 * Stand-in for the platform's transaction handle: closing it has nothing to commit.
 */
public class TXHandle implements AutoCloseable {

    @Override
    public void close() {
    }
}
