package kd.bos.cache;

/**
 * Stand-in for the host platform's availability policy of a distributed cache. The in-memory
 * stand-in has no replicas, so the policy changes nothing.
 */
public class DistributeCacheHAPolicy {

    public DistributeCacheHAPolicy(boolean first, boolean second) {
    }
}
