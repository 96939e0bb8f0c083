// Stand-in of the host platform's distributed sessionless cache (kd.bos.cache): text values and
// hashes of text values, with an optional expiry in seconds.
package kd.bos.cache;

import java.util.Map;

public interface DistributeSessionlessCache {

    void put(String key, String value);

    void put(String key, String value, int timeoutSeconds);

    /** Stores a hash: the fields are merged into the hash kept under the key. */
    void put(String key, Map<String, String> fields);

    String get(String key);

    /** Every field of the hash kept under the key; empty when there is none. */
    Map<String, String> getAll(String key);

    void remove(String key);

    /** Decrements the number kept as text under the key (0 when absent) and returns it. */
    Long decr(String key);
}
