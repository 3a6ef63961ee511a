/*
 * A Map whose values are held by soft references, so the garbage collector may reclaim them,
 * backed by an LRUCache that drops its earliest-inserted entry once it is past maxSize. Each
 * SoftEntry registers with one shared ReferenceQueue and remembers its own key. Every operation
 * except clear first drains that queue, removing keys whose values were collected. Values are read
 * through dereference, so a value collected after the drain reads as null.
 */
package com.mirero.utils.arhitecture.cache;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import unnamed.NumberUtils;
import unnamed.Preconditions;

public class SoftValueCache<K, V> extends AbstractMap<K, V> implements Map<K, V> {

    /**
     * The entry keeps its key so that, when the queue hands back a collected reference,
     * clearExpired knows which map key to drop.
     */
    public static class SoftEntry<K, V> extends SoftReference<V> {
        private final K key;

        private SoftEntry(K key, V value, ReferenceQueue<V> q) {
            super(value, q);
            this.key = key;
        }

        private K getKey() {
            return key;
        }
    }
    
    /**
     * No access-order flag is passed to LinkedHashMap, so "eldest" means first inserted, not least
     * recently read.
     */
    public static class LRUCache<K, V> extends LinkedHashMap<K, V> {

        private int maxSize;

        public LRUCache(int maxSize) {
            this.maxSize = NumberUtils.nonNegative(maxSize);
        }

        @Override
        public boolean removeEldestEntry(Map.Entry<K, V> eldest) {
            // A maxSize of 0 disables eviction. With maxSize 2, a third new key evicts the first
            // one put.
            return maxSize > 0 && size() > maxSize;
        }

    }

    private LRUCache<K, SoftEntry<K, V>> lru;

    private ReferenceQueue<V> queue;

    public SoftValueCache() {
        this(-1);
    }

    public SoftValueCache(int maxSize) {
        this.lru = new LRUCache<>(maxSize);
        this.queue = new ReferenceQueue<>();
    }

    /**
     * The caller's map is used as it is, which lets it choose its own size limit or ordering.
     */
    public SoftValueCache(LRUCache<K, SoftEntry<K, V>> lru) {
        this.lru = Preconditions.requireNonNull(lru);
        this.queue = new ReferenceQueue<>();
    }

    private SoftEntry<K, V> createEntry(K key, V value) {
        return new SoftEntry<>(key, value, queue);
    }

    private V dereference(SoftEntry<K, V> reference) {
        return reference == null ? null : reference.get();
    }

    private void clearExpired() {
        SoftEntry ref;
        // poll never blocks; the loop ends once no more collected references are waiting.
        while ((ref = (SoftEntry) queue.poll()) != null) {
            // A key put again since then maps to a newer entry, which stays.
            if (lru.get(ref.getKey()) == ref) {
                lru.remove(ref.getKey());
            }
        }
    }

    @Override
    public void clear() {
        lru.clear();
    }

    @Override
    public boolean containsKey(Object key) {
        clearExpired();

        for (Map.Entry<K, SoftEntry<K, V>> entry : lru.entrySet()) {
            K entryKey = entry.getKey();
            // This is a linear scan with null-safe equality, so its cost grows with the cache
            // size.
            if (key != null ? key.equals(entryKey) : entryKey == null) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean containsValue(Object value) {
        clearExpired();
        
        for (Map.Entry<K, SoftEntry<K, V>> entry : lru.entrySet()) {
            V entryValue = dereference(entry.getValue());
            if (value != null ? value.equals(entryValue) : entryValue == null) {
                return true;
            }
        }

        return false;
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        clearExpired();

        Set<Entry<K, V>> entrySet = new LinkedHashSet<>();

        for (Map.Entry<K, SoftEntry<K, V>> entry : lru.entrySet()) {
            // The entry set is a snapshot: changes to it don't reach the cache, and a value
            // collected meanwhile appears as null.
            entrySet.add(new SimpleEntry<>(entry.getKey(), dereference(entry.getValue())));
        }

        return entrySet;
    }

    @Override
    public V get(Object key) {
        clearExpired();

        return dereference(lru.get(key));
    }

    @Override
    public Set<K> keySet() {
        clearExpired();

        // This is the backing map's live key set, so removing a key through it removes the cached
        // entry too.
        return lru.keySet();
    }

    @Override
    public V put(K key, V value) {
        clearExpired();

        // The previous value is returned, or null if it had already been collected.
        return dereference(lru.put(key, createEntry(key, value)));
    }

    @Override
    public V remove(Object key) {
        clearExpired();

        return dereference(lru.remove(key));
    }

    @Override
    public int size() {
        clearExpired();

        return lru.size();
    }

    @Override
    public Collection<V> values() {
        clearExpired();

        Collection<SoftEntry<K, V>> values = lru.values();
        Collection<V> result = new ArrayList<>(values.size());

        for (SoftEntry<K, V> entry : lru.values()) {
            result.add(dereference(entry));
        }

        return result;
    }

}
