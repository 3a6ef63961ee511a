/*
 * Maps content URIs to a view mode number for a feed, group, tag or built-in list. The modes are
 * stored in SortingHolder's maps, with a 10-entry LRU cache of URIs in front. getMode tries the
 * cache first, then the maps, and stores 1 as the default when there is no entry. setMode writes
 * only when the value differs. A ContentObserver registered on NewsUris.baseUri and its
 * descendants clears entries when a changed URI carries action=3.
 */
package unnamed;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.util.LruCache;

import java.util.Map;

public final class ViewModeCache {
  private final ContentObserver observer;
  private final LruCache<Uri, Integer> cache;

  public ViewModeCache(Handler uiThread) {
    this.observer = new ContentObserver(uiThread) {
      @Override
      public void onChange(boolean selfChange, Uri uri) {
        onUriChanged(uri);
      }
    };
    this.cache = new LruCache<>(10);
  }

  // op: 1 = read, 2 = update, 3 = delete
  private Object accessCache(int op, Uri uri, Object arg) {
    final Map<Long, Integer> sortMap;
    final long id;

    final SortingHolder.SortingSettings holder = SortingHolder.getInstance();
    {
      Map<Long, Integer> map = holder.getSpecialSorts();
      String feedId = NewsUris.getFeedIdFromUri(uri);
      if (StringUtils.isBlank(feedId)) {
        String groupId = NewsUris.getGroupIdFromUri(uri);
        if (StringUtils.isBlank(groupId)) {
          String tagId = NewsUris.getTagIdFromUri(uri);
          if (StringUtils.isBlank(tagId)) {
            id =
                    NewsUris.isTodayUri(uri) ?
                            1L :
                            NewsUris.isFavoritesUri(uri) ?
                                    2L :
                                    NewsUris.isNewsUri(uri) ?
                                            3L :
                                            0L;
          } else {
            id = NumberUtils.parseLongOrDefault(tagId, 0L);
            map = holder.getTopicGroupSorts();
          }
        } else {
          id = NumberUtils.parseLongOrDefault(groupId, 0L);
          map = holder.getFeedGroupSorts();
        }
      } else {
        id = NumberUtils.parseLongOrDefault(feedId, 0L);
        map = holder.getFeedGroupSorts();
      }

      sortMap = map;
    }

    final Object result;
    if (id != 0L) {
      if (1 == op) {
        result = getViewModeFromSortMap(sortMap, id, uri);
      } else if (2 == op) {
        putViewModeToSortMap(sortMap, id, uri, (Integer) arg);
        result = Boolean.FALSE;
      } else if (3 == op) {
        result = delViewModeFromSortMap(sortMap, id, uri);
      } else {
        result = Boolean.FALSE;
      }
    } else {
      result = Boolean.FALSE;
    }

    return result;
  }

  private void putViewModeToSortMap(Map<Long, Integer> sortMap, long id, Uri uri, Integer arg) {
    // put returns the previous value, so the cache and the saved settings change only when the
    // mode actually changed.
    Integer viewMode = sortMap.put(id, arg);
    if (!ObjectUtils.equal(viewMode, arg)) {
      cache.put(uri, arg);
      SortingHolder.getInstance().save();
    }
  }

  private Object delViewModeFromSortMap(Map<Long, Integer> sortMap, long id, Uri uri) {
    if (sortMap.remove(id) != null) {
      // The uri carries action=3 and the cache may hold the id under other uris, so all go.
      cache.evictAll();
      SortingHolder.getInstance().save();
      return Boolean.TRUE;
    } else {
      return Boolean.FALSE;
    }
  }

  private Object getViewModeFromSortMap(Map<Long, Integer> sortMap, long id, Uri uri) {
    Integer viewMode = sortMap.get(id);
    if (viewMode == null) {
      // Checked again under the class lock, so concurrent first reads store and save the default
      // only once.
      synchronized (ViewModeCache.class) {
        viewMode = sortMap.get(id);
        if (viewMode == null) {
          viewMode = 1;
          cache.put(uri, viewMode);
          sortMap.put(id, viewMode);
          SortingHolder.getInstance().save();
        }

        return viewMode;
      }
    }

    cache.put(uri, viewMode);
    return viewMode;
  }

  private void onUriChanged(Uri uri) {
    String action = uri.getQueryParameter("action");
    if (!StringUtils.isBlank(action) && NumberUtils.parseIntOrDefault(action, -1) == 3) {
      accessCache(3, uri, null);
    }
  }

  /**
   * A null URI, or one that resolves to no key, gives mode 1, because FALSE is not an Integer.
   */
  public int getMode(Uri uri) {
    if (uri == null) {
      return 1;
    } else {
      Integer viewMode = cache.get(uri);
      if (viewMode == null) {
        Object mode = accessCache(1, uri, null);
        viewMode = mode instanceof Integer ? (Integer) mode : 1;
      }
      return viewMode;
    }
  }

  public void registerObserver(Context context) {
    context.getContentResolver().registerContentObserver(NewsUris.baseUri, true, observer);
  }

  public void setMode(Uri uri, int mode) {
    if (uri != null) {
      // The getMode call may itself store a default of 1 before the new mode is written.
      if (getMode(uri) != mode) {
        accessCache(
                2, uri,
                mode
        );
      }
    }
  }

  public void unregisterObserver(Context context) {
    context.getContentResolver().unregisterContentObserver(observer);
  }
}
