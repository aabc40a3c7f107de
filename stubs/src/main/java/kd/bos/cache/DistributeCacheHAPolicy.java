package kd.bos.cache;

/**
 * Stand-in for the platform's cache availability policy: an in-memory cache has none to set.
 */
public class DistributeCacheHAPolicy {

    public DistributeCacheHAPolicy(boolean first, boolean second) {
    }
}
