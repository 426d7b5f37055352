/*
 * Shows a one-column list of the screens named in activity_000_classes and starts the one whose
 * row is tapped. startLoading fills two parallel lists, full class names and labels, that the
 * adapter and click handler read by position, so index i in both always means the same screen. The
 * other hooks give the base list screen fixed values: one column, layout type 0, divider type 2,
 * and zero spacing and item sizes.
 */
package com.mivorio.dev528355.app506243;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The start of the app: lists the screens of activity_000_classes by title and opens the one
 * tapped.
 */
public class HomeActivity extends MivorioRecyclerActivity {
    private static final MivorioActivity.AdPolicy adPolicy = new MivorioActivity.AdPolicy();

    /**
     * classNames and titles are filled together, so they always have the same length and order.
     */
    private final List<String> classNames = new ArrayList<>();
    private final List<CharSequence> titles = new ArrayList<>();
    /**
     * The adapter is made once per activity, so createAdapter returns the same instance on every
     * call.
     */
    private final ScreenAdapter screenAdapter = new ScreenAdapter();

    @Override
    public String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityType() {
        return "Home";
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.HomeActivity_activity_title);
    }

    @Override
    protected boolean shouldShowAds() {
        // With the AdPolicy shown, "none" makes isEnabled return false, so the home screen never
        // shows ads.
        return adPolicy.isEnabled(this, "none");
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.recycler_main);
    }

    @Override
    protected int getLayoutType() {
        return 0;
    }

    @Override
    protected boolean isStretchToFit() {
        return false;
    }

    @Override
    protected int getColumnCount() {
        return 1;
    }

    @Override
    protected int getMinItemWidth() {
        return 0;
    }

    @Override
    protected int getMaxItemWidth() {
        return 0;
    }

    @Override
    protected int getMinItemHeight() {
        return 0;
    }

    @Override
    protected float getHorizontalSpacing() {
        return 0;
    }

    @Override
    protected float getVerticalSpacing() {
        return 0;
    }

    @Override
    protected int getDividerType() {
        return 2;
    }

    @Override
    protected float getSpacing() {
        return 0;
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        return screenAdapter;
    }

    @Override
    protected void startLoading() {
        // Clearing first keeps a repeated load from adding every screen a second time.
        classNames.clear();
        titles.clear();
        for (String name : getActivityClasses()) {
            // A name without a dot is taken as relative to the app's package, so "Audio603655"
            // becomes the package name plus ".Audio603655". A name with a dot is kept as given.
            String className = name.indexOf('.') < 0 ? getPackageName() + "." + name : name;
            classNames.add(className);
            titles.add(getScreenTitle(className));
        }
        // The whole list is rebound, because both lists were rebuilt from scratch.
        screenAdapter.notifyDataSetChanged();
    }

    /** The screen's label from the manifest, or its class name when it is not declared. */
    private CharSequence getScreenTitle(String className) {
        PackageManager pm = getPackageManager();
        try {
            return pm.getActivityInfo(new ComponentName(this, className), 0).loadLabel(pm);
        } catch (PackageManager.NameNotFoundException e) {
            // The text after the last dot is the simple class name, e.g. "a.b.Audio603655" gives
            // "Audio603655".
            return className.substring(className.lastIndexOf('.') + 1);
        }
    }

    private void openScreen(int position) {
        Intent intent = new Intent();
        // setClassName with this context targets a class in this app's own package. A class
        // missing from the manifest makes startActivity throw ActivityNotFoundException.
        intent.setClassName(this, classNames.get(position));
        startActivity(intent);
    }

    private class ScreenAdapter extends RecyclerView.Adapter<ScreenHolder> {
        @Override
        public ScreenHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Passing false for attachToRoot leaves adding the row to the RecyclerView itself,
            // while the parent still supplies the layout params.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_list_row, parent, false);
            return new ScreenHolder(view);
        }

        @Override
        public void onBindViewHolder(ScreenHolder holder, int position) {
            holder.title.setText(titles.get(position));
        }

        @Override
        public int getItemCount() {
            return titles.size();
        }
    }

    private class ScreenHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView title;

        ScreenHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.home_row_title);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition returns NO_POSITION while the row is removed or pending a data
            // change. The check keeps a tap in that gap from indexing the lists with -1.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                openScreen(position);
            }
        }
    }
}
