// Stand-in for the platform's cache loader: makes the value a cache keeps when the key is not cached yet.
package kd.bos.cache;

public interface CacheLoader<T> {

	T load();
}
