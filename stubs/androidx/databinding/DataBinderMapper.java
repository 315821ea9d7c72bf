// Stand-in for androidx.databinding.DataBinderMapper (databinding-runtime, not served): maps a
// layout to the binding class generated for it. Mappers of other modules are reached through
// collectDependencies().
package androidx.databinding;

import android.view.View;

import java.util.Collections;
import java.util.List;

public abstract class DataBinderMapper {

    public abstract ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId);

    /**
     * For layouts whose root is a merge tag; the app's mappers bind none but those that say so.
     */
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] view, int layoutId) {
        return null;
    }

    /**
     * The layout id for a root view's tag ("layout/name_0"), 0 when the tag is not this mapper's.
     */
    public abstract int getLayoutId(String tag);

    public String convertBrIdToString(int id) {
        return null;
    }

    public List<DataBinderMapper> collectDependencies() {
        return Collections.emptyList();
    }
}
