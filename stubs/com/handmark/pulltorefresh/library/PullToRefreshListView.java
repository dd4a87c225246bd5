// Stand-in for the handmark pull-to-refresh library's PullToRefreshListView
// (com.handmark.pulltorefresh.library.PullToRefreshListView): a real ListView inside a
// PullToRefreshBase, usable from layouts. The pull header is the list's first header row, so list
// positions of the adapter's items start at 1. The list takes its own attributes (divider,
// selector, ...) from the layout; the list's adapter and listeners are set through this view.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    public PullToRefreshListView(Context context) {
        super(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        ListView list = new ListView(context, attrs);
        // What the layout says about this view itself stays with this view.
        list.setId(android.R.id.list);
        list.setVisibility(VISIBLE);
        list.setBackground(null);
        list.setPadding(0, 0, 0, 0);
        return list;
    }

    @Override
    protected void addHeaderView(View header) {
        header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT));
        getRefreshableView().addHeaderView(header, null, false);
    }

    @Override
    protected boolean isReadyForPull() {
        ListView list = getRefreshableView();
        if (list.getFirstVisiblePosition() != 0) {
            return false;
        }
        View first = list.getChildAt(0);
        return first == null || first.getTop() >= list.getListPaddingTop();
    }

    public void setAdapter(ListAdapter adapter) {
        getRefreshableView().setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        getRefreshableView().setOnItemClickListener(listener);
    }

    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
        getRefreshableView().setOnScrollListener(listener);
    }
}
