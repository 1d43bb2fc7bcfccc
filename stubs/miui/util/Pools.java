/*
 * Stand-in for the platform framework's miui.util.Pools (not served by any registry): object pools
 * with the members the app calls.
 */
package miui.util;

import java.lang.ref.SoftReference;
import java.util.ArrayDeque;

public final class Pools {

    /**
     * Makes the pooled objects and clears them when they come back.
     */
    public abstract static class Manager<T> {
        public abstract T createInstance();

        public void onRelease(T element) {
        }
    }

    public interface Pool<T> {
        T acquire();

        void release(T element);
    }

    private static final Pool<StringBuilder> STRING_BUILDER_POOL = createSimplePool(
            new Manager<StringBuilder>() {
                @Override
                public StringBuilder createInstance() {
                    return new StringBuilder();
                }

                @Override
                public void onRelease(StringBuilder element) {
                    element.setLength(0);
                }
            }, 4);

    private Pools() {
    }

    /**
     * A pool of empty StringBuilders.
     */
    public static Pool<StringBuilder> getStringBuilderPool() {
        return STRING_BUILDER_POOL;
    }

    /**
     * Keeps up to size released objects.
     */
    public static <T> Pool<T> createSimplePool(Manager<T> manager, int size) {
        return new BoundedPool<T>(manager, size, false);
    }

    /**
     * Keeps up to size released objects, which the collector may take back when memory is short.
     */
    public static <T> Pool<T> createSoftReferencePool(Manager<T> manager, int size) {
        return new BoundedPool<T>(manager, size, true);
    }

    private static final class BoundedPool<T> implements Pool<T> {
        private final Manager<T> mManager;
        private final int mSize;
        private final boolean mSoft;
        private final ArrayDeque<Object> mFree = new ArrayDeque<Object>();

        BoundedPool(Manager<T> manager, int size, boolean soft) {
            mManager = manager;
            mSize = size;
            mSoft = soft;
        }

        @Override
        @SuppressWarnings("unchecked")
        public T acquire() {
            synchronized (mFree) {
                while (!mFree.isEmpty()) {
                    Object o = mFree.pop();
                    T element = mSoft ? ((SoftReference<T>) o).get() : (T) o;
                    if (element != null) {
                        return element;
                    }
                }
            }
            return mManager.createInstance();
        }

        @Override
        public void release(T element) {
            if (element == null) {
                return;
            }
            mManager.onRelease(element);
            synchronized (mFree) {
                if (mFree.size() < mSize) {
                    mFree.push(mSoft ? new SoftReference<T>(element) : element);
                }
            }
        }
    }
}
