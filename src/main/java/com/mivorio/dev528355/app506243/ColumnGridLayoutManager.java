package com.mivorio.dev528355.app506243;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;

/**
 * A vertical grid with a fixed number of columns.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    public ColumnGridLayoutManager(Context context, int columnCount) {
        super(context, Math.max(1, columnCount));
    }
}
