/*
 * Hosts a RecyclerView inside a SwipeRefreshLayout, with an empty-state view, and wraps the
 * caller's adapter in an inner adapter that can append a load-more footer. Pulling down calls
 * onRefresh2, and settling the scroll at the last item calls onLoadMore, both through the
 * OnRefreshLoadListener. The shared loading flag blocks a second load until setRefreshing(false)
 * clears it and restores the swipe gesture. The inner adapter passes on the wrapped adapter's
 * change notifications and shows the empty view while the wrapped adapter has no items. The
 * refresh, scroll and grid-span callbacks read the adapter without checking it, so setAdapter must
 * run before they fire.
 */
package com.soldenor.mlplayer.ui.recyclerview;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.soldenor.mlplayer.ui.BaseItemAnimator;
import com.soldenor.mlplayer.ui.MaterialProgressDrawable;
import com.soldenor.mlplayer.ui.recyclerview.itemDecoration.DividerItemDecoration;
import com.soldenor.wdxuexi.R;

public class XRecyclerView extends LinearLayout {
    private SwipeRefreshLayout swipeRefreshLayout = null;
    private RecyclerView.OnScrollListener userScrollListener;     //save user OnScrollListener;
    private RecyclerView recyclerView = null;
    private View emptyView = null;
    private TextView emptyTextView = null;
    private TextView emptyCapView = null;
    private MaterialProgressDrawable progressDrawable = null;
    private OnRefreshLoadListener loadListener = null;
    private RecyclerAdapter adapter = null;
    private LinearLayoutManager layoutManager = null;
    private RecyclerView.ItemDecoration itemDecoration = null;
    /**
     * Set when a refresh or load-more starts and cleared only by setRefreshing(false); while true,
     * scrolling to the end will not call onLoadMore again.
     */
    private boolean loading = false;
    private boolean showEmpty = true;
    /**
     * Remembers the caller's swipe setting, because load-more turns swipe off and
     * setRefreshing(false) must restore this value rather than always turning it on.
     */
    private boolean refreshEnabled = true;
    /**
     * Read before init() in the attribute constructors because init() uses it to choose the
     * layout; the context-only constructor leaves it false.
     */
    private boolean dispatchLayout = false;

    public XRecyclerView(Context context) {
        super(context);
        init();
    }

    public XRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray =
                context.obtainStyledAttributes(attrs, R.styleable.XRecyclerView);
        // Index 0 is the first attribute declared in the XRecyclerView styleable; when the
        // attribute is absent the value is false.
        dispatchLayout = typedArray.getBoolean(0, false);
        typedArray.recycle();

        init();
    }

    public XRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray typedArray =
                context.obtainStyledAttributes(attrs, R.styleable.XRecyclerView);
        dispatchLayout = typedArray.getBoolean(0, false);
        typedArray.recycle();

        init();
    }

    private void init() {
        // Inflated with attachToRoot false, so the root is returned as the SwipeRefreshLayout
        // itself and added on the next line.
        swipeRefreshLayout = (SwipeRefreshLayout) LayoutInflater.from(getContext()).inflate(dispatchLayout?R.layout.ui_dispatch_xrecycler:R.layout.ui_xrecycler, this, false);
        addView(swipeRefreshLayout);
        recyclerView = (RecyclerView) swipeRefreshLayout.findViewById(R.id.recyclerView);
        recyclerView.addItemDecoration(itemDecoration = new DividerItemDecoration(getContext(), 1));
        recyclerView.setLayoutManager(layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setItemAnimator(new BaseItemAnimator(new OvershootInterpolator(1f)));
        recyclerView.getItemAnimator().setAddDuration(300);
        recyclerView.getItemAnimator().setRemoveDuration(300);
        recyclerView.getItemAnimator().setChangeDuration(300);
        recyclerView.getItemAnimator().setMoveDuration(300);
        // Tells RecyclerView that adapter content changes never resize the RecyclerView itself, so
        // it can skip a full layout pass on item changes.
        recyclerView.setHasFixedSize(true);

        swipeRefreshLayout.setOnChildScrollUpCallback(new SwipeRefreshLayout.OnChildScrollUpCallback() {
            @Override
            public boolean canChildScrollUp(SwipeRefreshLayout parent, View child) {
                // Direction -1 asks whether the list can still scroll toward its top, so the
                // pull-to-refresh gesture starts only when the first item is fully showing.
                return ViewCompat.canScrollVertically(recyclerView, -1);
            }
        });
        swipeRefreshLayout.setColorSchemeResources(R.color.theme_normal);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (null != loadListener) {
                    emptyView.setVisibility(View.GONE);
                    loading = true;
                    // The footer is dropped during a refresh, so the item count covers only the
                    // wrapped items; notifyDataSetChanged rebinds the list to match the new count.
                    adapter.setLoadMoreEnabled(false);
                    adapter.notifyDataSetChanged();
                    loadListener.onRefresh2();
                }
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (null != loadListener && !loading && loadListener.hasMore()) {
                    // Runs on every scroll state change, idle included. With 20 wrapped items and
                    // no footer, the count is 20, so it fires when the last visible position is
                    // 19; with a footer, the count is 21 and it fires once the footer at 20 shows.
                    if (adapter.getItemCount() == layoutManager.findLastVisibleItemPosition() + 1) {
                        loading = true;
                        // The footer's ImageView shows this same drawable, so starting it animates
                        // the footer.
                        progressDrawable.start();
                        loadListener.onLoadMore();
                        // Swipe is turned off so a refresh cannot start while a load-more is
                        // running; setRefreshing(false) turns it back on.
                        swipeRefreshLayout.setEnabled(false);
                    }
                }
                // The caller's listener runs after the load-more check and fills a single slot;
                // setMyScrollListener replaces it rather than adding another.
                if (null != userScrollListener) {
                    userScrollListener.onScrollStateChanged(recyclerView, newState);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (null != userScrollListener) {
                    userScrollListener.onScrolled(recyclerView, dx, dy);
                }
            }
        });
        // Created after the scroll listener is registered; this order holds because no scroll
        // event can reach the listener while init() is still running.
        progressDrawable = new MaterialProgressDrawable(getContext(), this);
        emptyView = swipeRefreshLayout.findViewById(R.id.emptyLayout);
        emptyTextView = (TextView) swipeRefreshLayout.findViewById(R.id.emptyText);
        emptyCapView = (TextView) swipeRefreshLayout.findViewById(R.id.emptyCap);
        // Hidden until the adapter's empty observer decides otherwise.
        emptyView.setVisibility(View.GONE);
    }

    public void setStackFromEnd(boolean stackFromEnd) {
        if (layoutManager != null) {
            layoutManager.setStackFromEnd(stackFromEnd);
        }
    }

    public void setMyScrollListener(RecyclerView.OnScrollListener userListener) {
        userScrollListener = userListener;
    }

    public LinearLayoutManager getLayoutManager() {
        return layoutManager;
    }

    public int getItemCount() {
        if (null != adapter) {
            return adapter.getItemCount();
        } else {
            return 0;
        }
    }

    public void setSelection(int pos) {
        recyclerView.scrollToPosition(pos);
    }

    public View getEmptyView() {
        return emptyView;
    }

    public View getmEmptyBlank() {
        // Returns null when there is no empty view or when its layout has no view with that id.
        return null != emptyView ? emptyView.findViewById(R.id.blank) : null;
    }

    public TextView getEmptyText() {
        return emptyTextView;
    }

    public void setShowEmpty(boolean showEmpty) {
        this.showEmpty = showEmpty;
    }

    public void setRefreshEnable(boolean enable) {
        this.refreshEnabled = enable;
        // The flag is stored too, so the end of a later load-more restores this choice.
        swipeRefreshLayout.setEnabled(enable);
    }

    /**
     * The progress drawable takes resolved color ints, not resource ids, so each id is looked up
     * through Resources before it is passed on.
     */
    public void setColorSchemeResources(int... colorResIds) {
        swipeRefreshLayout.setColorSchemeResources(colorResIds);
        Resources resources = getResources();
        int[] colors = new int[colorResIds.length];
        for (int i = 0; i < colorResIds.length; i++) {
            colors[i] = resources.getColor(colorResIds[i]);
        }
        progressDrawable.setColorSchemeColors(colors);
    }

    /**
     * The load-more check calls findLastVisibleItemPosition on whichever manager was set last.
     */
    public void setLayoutManager(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        recyclerView.setLayoutManager(this.layoutManager);
    }

    public void setGridManager(final int spanCount) {
        this.layoutManager = new GridLayoutManager(getContext(), spanCount);
        ((GridLayoutManager) this.layoutManager).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Gives the footer the full row. With spanCount 3 and 10 wrapped items plus the
                // footer, position 10 gets span 3; when load-more is off, the last real item keeps
                // span 1.
                return position == adapter.getItemCount() - 1 && adapter.loadMoreEnabled ? spanCount : 1;
            }
        });
        recyclerView.setLayoutManager(this.layoutManager);
    }

    public void setItemAnimator(RecyclerView.ItemAnimator itemAnimator) {
        recyclerView.setItemAnimator(itemAnimator);
    }

    public RecyclerView getRecycleView() {
        return recyclerView;
    }

    /**
     * A null adapter is ignored. Only one wrapper is ever made, and later calls just swap the
     * adapter it wraps and set the same wrapper on the RecyclerView again.
     */
    public void setAdapterInternal(RecyclerView.Adapter newAdapter, boolean compatibleWithPrevious) {
        if (null == newAdapter) {
            return;
        }
        if (null == adapter) {
            adapter = this.new RecyclerAdapter();
        }
        adapter.setWrappedAdapter(newAdapter);
        recyclerView.setAdapter(adapter);
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        setAdapterInternal(adapter, true);
    }

    /**
     * Returns the wrapper, not the adapter that was passed to setAdapter.
     */
    public RecyclerView.Adapter getAdapter() {
        return adapter;
    }

    /**
     * False ends both a refresh and a load-more: it clears loading, stops the footer animation and
     * restores swipe from refreshEnabled.
     */
    public void setRefreshing(boolean refreshing) {
        swipeRefreshLayout.setRefreshing(refreshing);
        if (!refreshing) { // 刷新或加载更多结束
            loading = false;
            progressDrawable.stop();
            swipeRefreshLayout.setEnabled(refreshEnabled);
        }
    }

    public void setmIXListViewListener(OnRefreshLoadListener loadListener) {
        this.loadListener = loadListener;
    }

    /**
     * Has no effect until setAdapter has created the wrapper.
     */
    public void setEnableAnim(boolean enable) {
        if (null != adapter) {
            adapter.setAnimationEnabled(enable);
        }
    }

    public static interface OnItemLongClickListener {
        void onItemLongClick(View view, int pos);
    }

    public static interface OnItemClickListener {
        void onItemClick(View view, int pos);
    }

    public static interface OnRefreshLoadListener {
        void onRefresh2();

        void onLoadMore();

        boolean hasMore();
    }

    /**
     * Click positions come from getAdapterPosition on the wrapper; they match the wrapped
     * adapter's positions because the footer only ever follows the wrapped items.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        protected OnItemClickListener clickListener = null;
        protected OnItemLongClickListener longClickListener = null;
        RecyclerAdapter adapter = null;

        public ViewHolder(View view) {
            super(view);
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            this.clickListener = listener;
            // Sets this holder as the item view's click handler; a new call replaces the previous
            // listener.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (null != this.clickListener) {
                this.clickListener.onItemClick(view, getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (null != this.longClickListener) {
                this.longClickListener.onItemLongClick(v, getAdapterPosition());
            }
            // Returning false leaves the long click unconsumed.
            return false;
        }
    }

    public static class MoreViewHolder extends ViewHolder {
        ImageView loadView = null;

        public MoreViewHolder(View view) {
            super(view);
            loadView = (ImageView) view.findViewById(R.id.loadView);
        }
    }

    /**
     * Item count is the wrapped count plus one when load-more is enabled; positions below the
     * wrapped count map one to one onto the wrapped adapter, and the position after them is the
     * footer.
     */
    public class RecyclerAdapter extends RecyclerView.Adapter {
        private RecyclerView.Adapter<ViewHolder> wrappedAdapter = null;
        private int animDuration = 300;
        private Interpolator animInterpolator = new LinearInterpolator();
        private int lastAnimatedPosition = -1;
        private boolean animFlag = true;
        private RecyclerView.AdapterDataObserver dataObserver = null;
        /**
         * Registered on the wrapper itself, so it sees the notifications that dataObserver
         * re-posts and keeps the empty view in step.
         */
        private RecyclerView.AdapterDataObserver emptyObserver = null;
        private boolean animationEnabled = true;
        private boolean loadMoreEnabled = false;

        public RecyclerAdapter() {
            this.emptyObserver = new RecyclerView.AdapterDataObserver() {
                public void onChanged() {
                    updateEmptyView();
                }

                public void onItemRangeInserted(int positionStart, int itemCount) {
                    updateEmptyView();
                }

                public void onItemRangeRemoved(int positionStart, int itemCount) {
                    updateEmptyView();
                }
            };
            // Registered on the wrapped adapter and re-posts each change at the same positions,
            // which stay valid because the footer sits after every wrapped item.
            this.dataObserver = new RecyclerView.AdapterDataObserver() {
                public void onChanged() {
                    notifyDataSetChanged();
                }

                public void onItemRangeChanged(int positionStart, int itemCount) {
                    notifyItemRangeChanged(positionStart, itemCount);
                }

                public void onItemRangeInserted(int positionStart, int itemCount) {
                    notifyItemRangeInserted(positionStart, itemCount);
                }

                public void onItemRangeRemoved(int positionStart, int itemCount) {
                    notifyItemRangeRemoved(positionStart, itemCount);
                }

                public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                    RecyclerAdapter.this.notifyItemMoved(fromPosition, toPosition);
                    // The empty observer has no move handler, so the empty view is updated here
                    // directly.
                    updateEmptyView();
                }
            };
        }

        public void updateEmptyView() {
            // Counts only wrapped items, so a showing footer alone still leaves the empty view
            // visible.
            if (showEmpty && getWrappedItemCount() == 0) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
        }

        public void setLoadMoreEnabled(boolean enabled) {
            this.loadMoreEnabled = enabled;
        }

        public void setWrappedAdapter(RecyclerView.Adapter<ViewHolder> wrappedAdapter) {
            // The same wrapper is reused across adapters, and registering an observer that is
            // already registered throws; unregistering the old pair first keeps each observer
            // registered once.
            if (null != this.wrappedAdapter) {
                this.wrappedAdapter.unregisterAdapterDataObserver(dataObserver);
                this.unregisterAdapterDataObserver(emptyObserver);
            }
            this.wrappedAdapter = wrappedAdapter;
            this.wrappedAdapter.registerAdapterDataObserver(dataObserver);
            this.registerAdapterDataObserver(emptyObserver);
        }

        public void setAnimationEnabled(boolean enabled) {
            animationEnabled = enabled;
        }

        // view type -1 is the load-more footer
        public ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            // The wrapped adapter is typed to produce XRecyclerView.ViewHolder, which the
            // back-reference on the next line relies on.
            ViewHolder vh = viewType == -1 ? new MoreViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.li_xrecyler_foot, parent, false)) : wrappedAdapter.createViewHolder(parent, viewType);
            vh.adapter = this;
            return vh;
        }

        public void bindItemViewHolder(ViewHolder holder, int position) {
            // Binding goes straight to the wrapped adapter's onBindViewHolder with the same
            // position, since the positions are shared.
            if (getItemViewType(position) != -1) {
                wrappedAdapter.onBindViewHolder(holder, position);
            } else {
                ((MoreViewHolder) holder).loadView.setImageDrawable(progressDrawable);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int pos) {
            bindItemViewHolder((ViewHolder) viewHolder, pos);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return createItemViewHolder(viewGroup, viewType);
        }

        @Override
        public int getItemCount() {
            return getWrappedItemCount() + (loadMoreEnabled ? 1 : 0);
        }

        int getWrappedItemCount() {
            return null != wrappedAdapter ? wrappedAdapter.getItemCount() : 0;
        }

        @Override
        public int getItemViewType(int position) {
            // Every position at or past the wrapped count reports -1, so the wrapped adapter must
            // not use -1 as one of its own view types.
            if (position < getWrappedItemCount()) {
                return wrappedAdapter.getItemViewType(position);
            } else {
                return -1;
            }
        }
    }
}
