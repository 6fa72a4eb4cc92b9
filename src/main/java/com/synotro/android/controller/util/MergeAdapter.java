/*
 * Presents the added adapters as one list. Each position is found by walking the adapters in order
 * and subtracting their counts, and the shared observer passes any child change on as a change of
 * the whole list.
 */
package com.synotro.android.controller.util;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;

/** MergeAdapter shows the rows of several adapters one after the other, in the order added
 */
public class MergeAdapter extends BaseAdapter {

	private final ArrayList<ListAdapter> adapters = new ArrayList<ListAdapter>();

	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			notifyDataSetInvalidated();
		}
	};

	public void addAdapter(ListAdapter adapter) {
		adapters.add(adapter);
		// Registered on every child so that their changes reach this adapter's own observers;
		// children are never removed.
		adapter.registerDataSetObserver(observer);
		notifyDataSetChanged();
	}

	public int getCount() {
		int count = 0;
		for (ListAdapter a : adapters) {
			count += a.getCount();
		}
		return count;
	}

	public Object getItem(int position) {
		// With adapters of 3 and 2 rows, position 4 skips the first adapter (4 - 3 = 1) and asks
		// the second for its row 1; a position past the total gives null.
		for (ListAdapter a : adapters) {
			if (position < a.getCount()) {
				return a.getItem(position);
			}
			position -= a.getCount();
		}
		return null;
	}

	public long getItemId(int position) {
		// The merged position serves as the id, not the child's own id.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		for (ListAdapter a : adapters) {
			if (position < a.getCount()) {
				return a.getView(position, convertView, parent);
			}
			position -= a.getCount();
		}
		return null;
	}
}
