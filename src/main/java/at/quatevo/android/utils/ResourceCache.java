package at.quatevo.android.utils;

import android.util.SparseArray;
import android.view.View;

import java.util.WeakHashMap;

/**
 * Remembers findViewById results per parent view, so rebinding a view does not search again.
 */
public class ResourceCache {
    private final WeakHashMap<View, SparseArray<View>> mCache = new WeakHashMap<>();

    public View getViewById(View parent, int id) {
        SparseArray<View> views = mCache.get(parent);
        if (views == null) {
            views = new SparseArray<>();
            mCache.put(parent, views);
        }
        View view = views.get(id);
        if (view == null) {
            view = parent.findViewById(id);
            views.put(id, view);
        }
        return view;
    }
}
