/*
 * Process-wide holder of feed engines keyed by engine id, created lazily by getInstance with
 * double-checked locking on a volatile field. The constructor registers the single built-in
 * engine, refuses to start with an empty cache and marks the first key active; setActiveEngine
 * later switches only to ids already registered.
 */
package unnamed;

import android.content.Context;

import com.mirero.news.NewsApplication;

public class EngineRegistry extends EntityCache<FeedEngine>{

    private long activeEngineId;
    private static volatile EngineRegistry instance;

    private EngineRegistry(Context context) {
        super(context);

        registerDefaultEngine(context);
        if (cache.size() == 0) {
            throw new RuntimeException("System engines are not found!");
        }
        setActiveEngine(cache.keyAt(0));
    }

    /**
     * The context is used only by the call that creates the instance; later calls ignore it.
     */
    public static EngineRegistry getInstance(Context context) {
        if (instance == null) {
            synchronized (EngineRegistry.class) {
                if (instance == null) {
                    instance = new EngineRegistry(context);
                }
            }
        }
        return instance;
    }

    private void registerDefaultEngine(Context context) {
        FeedEngine engine = new GoogleNewsEngine(context, NewsApplication.getInstance(context).getModelBuilders());
        cache.put(engine.getId(), engine);
    }

    public FeedEngine getActiveEngine() {
        return cache.get(activeEngineId);
    }

    public boolean setActiveEngine(long engineId) {
        boolean ok = false;
        if (cache.get(engineId) != null) {
            activeEngineId = engineId;
            ok = true;
        }
        return ok;
    }
}
