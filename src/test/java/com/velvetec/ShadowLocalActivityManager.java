/*
 * Stands in for LocalActivityManager under Robolectric so that activities hosted in a group really
 * run. Each child is built as an ActivityController, given the manager's parent activity as its
 * parent, and driven through create, start, postCreate and resume. One map of controllers keyed by
 * id is shared by every method. Starting an id again reuses the running child when the intent
 * matches and otherwise destroys the old child first; the group's pause and resume reach every
 * child in map order.
 */
package com.velvetec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host part that Robolectric leaves out: an ActivityGroup's LocalActivityManager starts its
 * children as a device does, each with the group as its parent, and passes the group's lifecycle on.
 */
@Implements(LocalActivityManager.class)
public class ShadowLocalActivityManager {
    /**
     * The shadowed manager; it is only read for its private mParent field, the activity that
     * children get as their parent.
     */
    @RealObject private LocalActivityManager real;
    /**
     * LinkedHashMap keeps first-insertion order, which the dispatch loops and getCurrentActivity
     * follow; put on an existing id keeps its old position.
     */
    private final Map<String, ActivityController<? extends Activity>> children = new LinkedHashMap<String, ActivityController<? extends Activity>>();

    @Implementation
    protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
        ActivityController<? extends Activity> child = children.get(id);
        // filterEquals compares action, data, type, component and categories but not extras, so an
        // intent that differs only in extras reuses the child.
        if (child != null && child.getIntent().filterEquals(intent)) {
            return child.get().getWindow(); // the same intent: the running child is shown again
        }
        if (child != null) {
            // The old child is paused, stopped and destroyed before its id is rebound; otherwise
            // it would keep running with nothing tracking it.
            child.pause().stop().destroy();
        }
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        child = Robolectric.buildActivity(cls, intent);
        shadowOf(child.get()).setParent((Activity) ReflectionHelpers.getField(real, "mParent"));
        child.create().start().postCreate(null).resume();
        children.put(id, child);
        return child.get().getWindow();
    }

    @Implementation
    protected Activity getActivity(String id) {
        ActivityController<? extends Activity> child = children.get(id);
        return child == null ? null : child.get();
    }

    @Implementation
    protected Activity getCurrentActivity() {
        // Walks the whole map so that the last entry wins; an empty map gives null.
        Activity last = null;
        for (ActivityController<? extends Activity> child : children.values()) {
            last = child.get();
        }
        return last;
    }

    @Implementation
    protected Window destroyActivity(String id, boolean finish) {
        ActivityController<? extends Activity> child = children.remove(id);
        if (child == null) {
            return null;
        }
        child.pause().stop().destroy();
        return child.get().getWindow();
    }

    @Implementation
    protected void dispatchPause(boolean finishing) {
        for (ActivityController<? extends Activity> child : children.values()) {
            child.pause();
        }
    }

    @Implementation
    protected void dispatchResume() {
        for (ActivityController<? extends Activity> child : children.values()) {
            child.resume();
        }
    }
}
