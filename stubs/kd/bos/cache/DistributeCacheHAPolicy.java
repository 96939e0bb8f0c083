// Stand-in of the host platform's cache policy value (kd.bos.cache); the in-memory store ignores it.
package kd.bos.cache;

public class DistributeCacheHAPolicy {

    public DistributeCacheHAPolicy(boolean enable, boolean sync) {
    }
}
