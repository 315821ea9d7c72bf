/*
 * Keeps an ordered list of grid entries, each either a data record or a raw View, with id-keyed
 * maps for their payloads and an id set that rejects duplicates. Entry lookups by position wrap
 * modulo the entry count. The grid uses 10000 spans: ordinary cells take a 1/columnCount share and
 * view type -42 takes a whole row. Holders are built by type (-42 full-width view, -41
 * fixed-height view, anything else from the subclass). Binding sends data entries to
 * bindItemViewHolder and view entries to the default holder. Selection limits and filter-driven
 * load-more paging with a movable loading row are handled here as well.
 */
package com.belsatro.sdk.util.adapter;

import com.belsatro.sdk.R;
import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.RecyclerView.ViewHolder;

import support.DefaultViewHolder;
import support.LoadMoreListener;
import support.SelectionListener;

import com.belsatro.sdk.util.engine.BelsatroUtil;

import io.realm.RealmObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.core.BelsatroSettings;

import app.resources2.ResourceIds;
import app.resources2.ViewIds2;

import app.log.Logger2;

public abstract class PagedGridAdapter extends RecyclerView.Adapter implements SelectionListener {

    /**
     * Span count handed to GridLayoutManager. It is large so that virtualCount / columnCount
     * splits a row into columnCount nearly equal parts.
     */
    protected final int virtualCount = 10000;
    protected final WeakReference activityRef;
    protected boolean selectionEnabled = true;
    /**
     * Entry ids the user has selected. It can still hold ids whose entries were removed later, and
     * getSelectedData skips those.
     */
    protected final Set selectedIds = new HashSet();

    /**
     * Display order. Every entry id is also in itemIds, and its payload sits in dataById or
     * viewsById depending on isView.
     */
    private final List items = new ArrayList();
    /**
     * Lets addEntry and the lookups check an id without scanning items.
     */
    private final Set itemIds = new HashSet();
    private final Map viewsById = new HashMap();
    private final Map dataById = new HashMap();

    private final GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
        @Override
        public int getSpanSize(int pos) {
            return PagedGridAdapter.this.getSpanSize(pos);
        }
    };

    protected String filterText = null;
    /**
     * The filter last passed to onLoadMore, so reaching the end again with the same filter does
     * not fetch a second time.
     */
    private String lastFetchedFilter = null;
    private boolean deselectable;
    private boolean fullWidthFooter;
    protected WeakReference loadMoreListener;
    protected int columnCount;
    private Runnable changeCallback;
    protected View loadingView;
    private SelectionListener selectionListener;
    /**
     * null means no limit, 1 makes each new selection replace the previous one, and any larger
     * value caps the count.
     */
    private Integer maxSelection = null;

    public PagedGridAdapter(Activity activity) {
        this.deselectable = true;
        this.fullWidthFooter = false;
        // The default column count comes from an integer resource; createGridLayout can replace it
        // later.
        columnCount = BelsatroSettings.getContext().getResources().getInteger(ViewIds2.viewFirst);

        setHasStableIds(true);

        // Held weakly so the adapter does not keep the Activity reachable; get() can return null.
        activityRef = new WeakReference(activity);
    }

    public PagedGridAdapter() {
        this.deselectable = true;
        this.fullWidthFooter = false;
        columnCount = BelsatroSettings.getContext().getResources().getInteger(ViewIds2.viewFirst);

        setHasStableIds(true);

        // Adapters built this way have no activity, and activityRef.get() returns null.
        activityRef = new WeakReference(null);
    }

    public final boolean insertDataAt(int position, long id, Object data) {
        // Integer.MIN_VALUE is neither -42 nor -41, so these entries get their holders from
        // createItemViewHolder.
        return insertDataWithViewType(position, id, data, Integer.MIN_VALUE);
    }

    public final boolean insertDataWithViewType(int position, long id, Object data, int viewType) {
        // Data is stored only when the entry is accepted, so a duplicate id keeps the earlier
        // record.
        if(addEntry(position, new AdapterItem(id, viewType, false))) {
            dataById.put(id, data);
            return true;
        }

        return false;
    }

    public boolean appendData(long id, Object data) {
        return appendDataWithViewType(id, data, Integer.MIN_VALUE);
    }

    public final boolean appendDataWithViewType(long id, Object data, int viewType) {
        return insertDataWithViewType(getEntryCount(), id, data, viewType);
    }

    public void insertFullWidthViewAt(int position, View view) {
        // Keyed by the view's hashCode, which is the key removeView looks up; views added under
        // another id cannot be removed through removeView.
        insertViewWithId(position, view, (long)view.hashCode(), -42);
    }

    public void insertFullWidthViewWithId(int pos, View view, long id) {
        insertViewWithId(pos, view, id, -42);
    }

    public void insertViewWithId(int position, View view, long id, int viewType) {
        if(!addEntry(position, new AdapterItem(id, viewType, true))) {
            return;
        }

        viewsById.put(id, view);
    }

    /**
     * Puts the view at position 0, ahead of every other entry.
     */
    public void appendFullWidthView(View v) {
        insertFullWidthViewAt(0, v);
    }

    protected final boolean addEntry(int position, AdapterItem item) {
        if(itemIds.contains(item.getId())) {
            return false;
        }

        // The position must lie within 0 and the current size, otherwise ArrayList throws
        // IndexOutOfBoundsException.
        items.add(position, item);

        // The id set is rebuilt from the whole list on every insert, which costs O(n) per add.
        itemIds.clear();

        for(int i = 0; i < items.size(); i++) {
            AdapterItem previous = getEntryAt(i);
            itemIds.add(previous.getId());
        }

        return true;
    }

    public void insertPartialWidthViewAt(int position, View view) {
        // Type -41 gets a default holder of fixed partial height but an ordinary cell's span, not
        // a full row.
        insertViewWithId(position, view, (long)view.hashCode(), -41);
    }

    public void clearData() {
        // Drops every data entry and the filter but keeps view entries such as headers or the
        // loading row. No RecyclerView notification is sent here, only the change callback.
        filterText = null;

        Iterator iterator = items.iterator();

        while(iterator.hasNext()) {
            AdapterItem item = (AdapterItem)iterator.next();

            if(!item.isView) {
                itemIds.remove(item.getId());
                iterator.remove();
            }
        }

        dataById.clear();

        if(changeCallback != null) {
            changeCallback.run();
        }
    }

    /**
     * Drops every view entry and its View and keeps the data records.
     */
    public void clearViews() {

        Iterator iterator = items.iterator();

        while(iterator.hasNext()) {
            AdapterItem item = (AdapterItem)iterator.next();

            if(item.isView) {
                itemIds.remove(item.getId());
                iterator.remove();
            }
        }

        viewsById.clear();

        if(loadingView != null) {
            removeView(loadingView);
        }

        if(changeCallback != null) {
            changeCallback.run();
        }
    }

    protected Object findData(AdapterItem item) {
        if(item == null) {
            return null;
        }

        return dataById.get(item.getId());
    }

    public final AdapterItem getEntryAt(int position) {
        // An empty list yields null.
        if(getEntryCount() <= 0) {
            return null;
        }

        // Positions wrap: with 10 entries, position 12 returns entry 2.
        position %= getEntryCount();

        return (AdapterItem)items.get(position);
    }

    public AdapterItem findEntryById(long id) {
        // The id set rejects unknown ids quickly, and a linear scan then finds the entry.
        if(itemIds.contains(id) == false) {
            return null;
        }

        AdapterItem result = null;

        for(AdapterItem item : (List<AdapterItem>)items) {
            if(item.getId() == id) {
                result = item;
                break;
            }
        }

        return result;
    }

    public final int getColumnCount() {
        return columnCount;
    }

    protected int getSpanSize(int pos) {
        int type = getItemViewType(pos);
        // Example: with columnCount 3 a cell takes 3333 of the 10000 spans, so three fit in a row
        // (9999) and a fourth wraps; type -42 takes all 10000.
        return type != -42 ? virtualCount / columnCount : virtualCount;
    }

    public GridLayoutManager createDefaultGridLayout(Context context) {
        return createGridLayout(context, columnCount);
    }

    public GridLayoutManager createGridLayout(Context context, int columnCount) {
        return createGridLayoutWithSpan(context, columnCount, 1);
    }

    /**
     * The third GridLayoutManager constructor argument is the orientation, so span 1 from
     * createGridLayout gives a vertical grid. The column count passed in also replaces columnCount
     * for later span lookups.
     */
    public GridLayoutManager createGridLayoutWithSpan(Context context, int columnCount, int span) {
        this.columnCount = columnCount;

        GridLayoutManager lm = new GridLayoutManager(context, virtualCount, span, false);
        lm.setSpanSizeLookup(spanSizeLookup);

        return lm;
    }

    public View getViewById(long id) {
        return (View)viewsById.get(id);
    }

    public final int getViewCount() {
        // Counts view entries only, not all rows.
        return viewsById.size();
    }

    public AdapterItem findPreviousViewEntry(int i) {
        // Walks backward from i inclusive; i has to be below the entry count.
        while(i >= 0) {
            AdapterItem item = (AdapterItem)items.get(i);

            if(item.isView) {
                return item;
            }

            i--;
        }

        return null;
    }

    public Object getDataAt(int position) {
        return findData(getEntryAt(position));
    }

    public Object getDataById(long id) {
        return dataById.get(id);
    }

    public final int indexOfEntry(AdapterItem item) {
        return items.indexOf(item);
    }

    public final int getEntryCount() {
        return items.size();
    }

    @Override
    public boolean onSelectionChange(boolean selected, long id) {
        if(selected) {
            if (maxSelection != null) {
                if (maxSelection == 1) {
                    selectedIds.clear();
                }

                if (maxSelection > 0 && maxSelection <= selectedIds.size()) {
                    return false;
                }
            }
        }

        boolean wasSelected = selectedIds.contains(id);

        if(selected) {
            selectedIds.add(id);
        } else if(deselectable) {
            selectedIds.remove(id);
        }

        if(selectionListener != null) {
            // The outer listener hears only real membership changes, so re-selecting an id that is
            // already selected, or a blocked deselect, stays silent.
            if(selectedIds.contains(id) != wasSelected) {
                selectionListener.onSelectionChange(selected, id);
            }
        }

        return true;
    }

    public final int getDataCount() {
        return dataById.size();
    }

    public Set getSelectedData() {
        // Ids whose record has been removed add nothing to the result.
        Set set = new HashSet();

        for(long id : (Set<Long>)selectedIds) {
            Object data = getDataById(id);

            if(data != null) {
                set.add(data);
            }
        }

        return set;
    }

    public boolean isSelected(long id) {
        return selectedIds.contains(id);
    }

    protected void bindDefault(RecyclerView.ViewHolder viewHolder, int pos, int viewType) {
        Logger2.logInfo("AdvancedAbstractAdapter", "onBind position[%d] for viewType[%d] not overridden", pos, viewType);
    }

    protected void bindViewHolderWithView(DefaultViewHolder holder, int position, View view) {
        holder.setFullWidth(view, fullWidthFooter);
    }

    @Override
    public int getItemCount() {
        return getEntryCount();
    }

    @Override
    public final long getItemId(int position) {
        // The stable id is the entry id, which for data entries is the key given when they were
        // inserted.
        return getEntryAt(position).getId();
    }

    public void setChangeCallback(Runnable runnable) {
        this.changeCallback = runnable;
    }

    @Override
    public final int getItemViewType(int position) {
        // Wraps like getEntryAt; a negative result is reported as the full-width type.
        position %= getEntryCount();

        if(position < 0 || position > items.size() -1) {
            return -42;
        }

        AdapterItem item = getEntryAt(position);

        if(item == null) {
            return -42;
        } else {
            return item.viewType;
        }
    }

    protected DefaultViewHolder createDefaultViewHolder(ViewGroup parent) {
         return new DefaultViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.defaultItem, parent, false));
    }

    /**
     * Both loading factories inflate the same layout and tint its progress bar; updateLoadingView
     * tells them apart only by the view type it assigns.
     */
    protected View createLoadingView() {
        Context context = BelsatroSettings.getContext();
        View rootView = LayoutInflater.from(context).inflate(R.layout.loadingItem, null, false);
        ProgressBar progressBar = (ProgressBar)rootView.findViewById(R.id.progressBar);
        BelsatroUtil.color().setupSpinnerColorResource(progressBar, R.color.spinnerColor);
        return rootView;
    }

    protected View createLoadingSpinnerView() {
        Context context = BelsatroSettings.getContext();
        View rootView = LayoutInflater.from(context).inflate(R.layout.loadingItem, null, false);
        ProgressBar progressBar = (ProgressBar)rootView.findViewById(R.id.progressBar);
        BelsatroUtil.color().setupSpinnerColorResource(progressBar, R.color.spinnerColor);
        return rootView;
    }

    public boolean removeEntryById(long id) {
        // The id set is checked before the list is scanned.
        if(!itemIds.contains(id)) {
            return false;
        }

        AdapterItem item = findEntryById(id);

        if(item == null) {
            Logger2.logInfo("AdvancedAbstractAdapter", "No item found matching ID[%s]", Long.toString(id));
            return false;
        }

        // The id is removed from both payload maps because it may name either kind of entry. No
        // RecyclerView notification happens here.
        viewsById.remove(id);
        dataById.remove(id);
        itemIds.remove(id);
        return items.remove(item);
    }

    public final boolean removeView(View view) {
        if(view == null) {
            return false;
        }

        // Only finds views stored under their hashCode.
        return removeEntryById(view.hashCode());
    }

    public final boolean removeEntryAt(int position) {
        return removeEntryById(getEntryAt(position).id);
    }

    @Override
    public final void onBindViewHolder(ViewHolder object, int n) {
        n %= getEntryCount();

        AdapterItem item = getEntryAt(n);

        // The holder's own type picks the path, so -42 and -41 holders always get their View from
        // viewsById.
        int viewType = object.getItemViewType();

        if(viewType != -42 && viewType != -41) {
            if(dataById.containsKey(item.getId())) {
                Object data = findData(item);

                // A deleted or closed Realm record is skipped with a log entry, and the holder
                // keeps whatever it showed before.
                if(data instanceof RealmObject && !((RealmObject)data).isValid()) {
                    Logger2.logInfo("AdvancedAbstractAdapter", "Warning: Realm item not valid: %s", data.getClass().getSimpleName());
                } else {
                    try {
                        // A ClassCastException from a subclass bind falls back to bindDefault.
                        bindItemViewHolder(object, n, getDataAt(n));
                    } catch (ClassCastException cce) {
                        bindDefault(object, n, viewType);
                    }
                }
            } else {
                bindDefault(object, n, viewType);
            }
        } else {
            bindViewHolderWithView((DefaultViewHolder) object, n, getViewById(item.getId()));
        }

        // Binding the last entry with a non-empty filter asks the load-more listener once per
        // filter text. Example: reaching the end with "cat" for the first time calls
        // onLoadMore("cat"). Reaching it again with "cat" only removes the loading row. Changing
        // the filter allows a new fetch.
        if(n == items.size() -1) {
            // reached last item
            if(!TextUtils.isEmpty(filterText)) {
                if(loadMoreListener != null) {
                    if (lastFetchedFilter != null && lastFetchedFilter.equals(filterText)) {
                        setLoading(false);
                        return;
                    }

                    // The assignment inside the log call is what records the fetched filter.
                    Logger2.logDebug("AdvancedAbstractAdapter", "fetchMore: %s", lastFetchedFilter = filterText);

                    // If the listener has been garbage collected, nothing is fetched.
                    LoadMoreListener listener = (LoadMoreListener) loadMoreListener.get();

                    if (listener != null) {
                        listener.onLoadMore(filterText);
                    }
                }
            }
        }
    }

    protected abstract void bindItemViewHolder(ViewHolder viewHolder, int position, Object data);

    public final void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
    }

    public void setDeselectable(boolean deselectable) {
        this.deselectable = deselectable;
    }

    @Override
    public final ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder holder = null;

        switch(viewType) {
            case -42: {
                holder = createDefaultViewHolder(parent);
                break;
            }
            case -41: {
                DefaultViewHolder dvh = createDefaultViewHolder(parent);
                ViewGroup.LayoutParams params = dvh.itemView.getLayoutParams();
                // A -41 holder keeps its default width but takes its height from the
                // partialItemHeight dimension.
                params.height = parent.getResources().getDimensionPixelSize(R.dimen.partialItemHeight);
                dvh.itemView.setLayoutParams(params);
                holder = (ViewHolder) dvh;
                break;
            }
            default: {
                holder = createItemViewHolder(parent, viewType);
                break;
            }
        }

        if(holder != null) {
            return holder;
        }

        // A subclass that returns null still gets a bare-View holder, so RecyclerView never
        // receives null.
        return new PlaceholderViewHolder(parent.getContext());
    }

    protected abstract ViewHolder createItemViewHolder(ViewGroup parent, int viewType);

    public void setLoadMoreListener(LoadMoreListener listener) {
        this.loadMoreListener = new WeakReference(listener);
    }

    public void setFullWidthFooter(boolean footer) {
        this.fullWidthFooter = footer;
    }

    /**
     * false removes the loading row and forgets its View, so the next show inflates a new one.
     * true reuses the View and moves it when it sits at another index.
     */
    public void updateLoadingView(int position, boolean isLoading, boolean spinner) {
        if(!isLoading) {
            Logger2.logDebug("AdvancedAbstractAdapter", "isLoading remove header success: %s", removeView(loadingView));
            loadingView = null;
            return;
        }

        if(loadingView == null) {
            loadingView = spinner ? createLoadingSpinnerView() : createLoadingView();
        }

        AdapterItem item = findEntryById(loadingView.hashCode());

        if(item != null) {
            int _pos = items.indexOf(item);

            if(_pos != position) {
                // Removing the old row first shifts later entries up, so a later target drops by
                // one: a loader at 2 moved to 5 is inserted at 4.
                if (removeEntryById(item.id) && _pos < position) {
                    --position;
                }
                notifyItemRemoved(_pos);
            }
        }

        Logger2.logDebug("AdvancedAbstractAdapter", "isLoading position[%d]", position);

        long hash = (long)loadingView.hashCode();
        // Spinner rows use the fixed-height type -41; the others take a full row as -42.
        insertViewWithId(position, loadingView, hash, spinner ? -41 : -42);

        notifyItemInserted(position);
    }

    public void setLoading(boolean isLoading) {
        // The base loading row goes at the end and takes a full row.
        updateLoadingView(getEntryCount(), isLoading, false);
    }

    public void setMaxSelection(Integer selection) {
        this.maxSelection = selection;
    }

    public void setFilter(String filter) {
        // A non-null filter, even an empty one, shows the loading row when a load-more listener is
        // set; null leaves the row as it is.
        filterText = filter;

        if(filterText != null) {
            if(loadMoreListener != null) {
                setLoading(true);
            }
        }
    }

    public void setSelectionListener(SelectionListener listener) {
        this.selectionListener = listener;
    }

    public void setSelectionEnabled(boolean selectionEnabled) {
        this.selectionEnabled = selectionEnabled;
        // Every cell is rebound so the badges and checkboxes follow the new setting.
        notifyDataSetChanged();
    }

    public interface ItemIdListener {
        void onItemId(long id);
    }

    /**
     * Fallback holder wrapping an empty View, used when a subclass creates no holder.
     */
    private static final class PlaceholderViewHolder extends RecyclerView.ViewHolder {
        public PlaceholderViewHolder(Context context) {
            super(new View(context));
        }
    }
}
