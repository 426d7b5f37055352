/*
 * Base activity for screens that show a RecyclerView. In onCreate it builds a layout manager and
 * decorations from values that subclasses supply, attaches the adapter from createAdapter, then
 * may start loading. It also holds back the re-enter transition until the list is about to draw,
 * and stops scrolling before back navigation.
 */
package com.mivorio.dev528355.app506243;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

public abstract class MivorioRecyclerActivity extends MivorioActivity {
    private RecyclerView.LayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;

    /**
     * Subclasses supply the layout settings; each layout type reads only some of these getters.
     */
    protected abstract int getLayoutType();
    protected abstract boolean isStretchToFit();
    protected abstract int getColumnCount();
    protected abstract int getMinItemWidth();
    protected abstract int getMaxItemWidth();
    protected abstract int getMinItemHeight();
    protected abstract float getHorizontalSpacing();
    protected abstract float getVerticalSpacing();
    protected abstract int getDividerType();
    protected abstract float getSpacing();
    protected abstract RecyclerView.Adapter createAdapter();

    @Override
    public void onActivityReenter(final int resultCode, final Intent data) {
        super.onActivityReenter(resultCode, data);
        // Postponing holds the re-enter transition until the recycler's next pre-draw, so its
        // items are laid out first. The listener removes itself, so the transition is started
        // once.
        if (transitionsEnabled) {
            supportPostponeEnterTransition();
            recyclerView.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            recyclerView.getViewTreeObserver().removeOnPreDrawListener(this);
                            supportStartPostponedEnterTransition();
                            return true;
                        }
                    });
        }
    }

    @Override
    public void onBackPressed() {
        if(recyclerView != null) {
            // Halts any running fling before the back navigation is handled.
            recyclerView.stopScroll();
        }
        super.onBackPressed();
    }

    /**
     * Type 1 adds spacing, type 2 adds grid dividers, and any other value adds no decoration.
     */
    private static void applyItemDecoration(RecyclerView recyclerView, int type, float spacing) {
        if (type == 1) {
            recyclerView.addItemDecoration(new SpacingItemDecoration(recyclerView.getContext(), spacing));
        } else if(type == 2){
            recyclerView.addItemDecoration(new GridDividerItemDecoration(recyclerView.getContext()));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This relies on the content view already holding a view with id recycler; otherwise
        // recyclerView is null and the next line throws.
        recyclerView = findViewById(R.id.recycler);
        // Declares that adapter changes do not change the RecyclerView's own size, so it can skip
        // relayout of itself.
        recyclerView.setHasFixedSize(true);

        // Type 1 is a fixed column grid, type 2 an adaptive grid and type 0 a linear list; other
        // values set no layout manager.
        if (getLayoutType() == 1) {
            // grid layout
            layoutManager = new ColumnGridLayoutManager(this, getColumnCount());
            recyclerView.setLayoutManager(layoutManager);
            applyItemDecoration(recyclerView, getDividerType(), getSpacing());
        } else if(getLayoutType() == 2){
            // adaptive grid layout
            layoutManager = new AdaptiveGridLayoutManager(this, getMinItemWidth(), getMaxItemWidth(), getMinItemHeight(), getHorizontalSpacing(), getVerticalSpacing(), isStretchToFit());
            recyclerView.setLayoutManager(layoutManager);
            applyItemDecoration(recyclerView, getDividerType(), getSpacing());
        } else if(getLayoutType() == 0){
            // linear layout
            layoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(layoutManager);

            LinearLayoutManager llm = (LinearLayoutManager)layoutManager;

	        // A linear list takes only divider type 2; the spacing type and getSpacing are not
	        // used here.
	        if(getDividerType() == 2) {
		        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), llm.getOrientation()));
	        }
        }

        adapter = createAdapter();

        // The adapter is attached after the layout manager and decorations are in place.
        recyclerView.setAdapter(adapter);

        // Loading starts now unless shouldDeferLoad says to wait, but a load that was already
        // requested always starts.
        if(!shouldDeferLoad(this) || loadRequested) {
            startLoading();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
