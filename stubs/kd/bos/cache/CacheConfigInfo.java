package kd.bos.cache;

/**
 * Stand-in for the host platform's local cache settings: seconds an entry lives, and how many
 * entries the cache holds.
 */
public class CacheConfigInfo {

    int timeout;

    int maxMemSize;

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setMaxMemSize(int maxMemSize) {
        this.maxMemSize = maxMemSize;
    }
}
