/*
 * Lists package details in a RecyclerView, one item_good_list row per PackageDetail, showing its
 * name and remark with "name:" and "remark:" prefixes. The inflater and data list come from
 * BaseListAdapter.
 */
package com.mellelia.eng.alwayshome.client.main.goods.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mellelia.eng.alwayshome.R;
import com.mellelia.eng.alwayshome.base.view.BaseListAdapter;
import com.mellelia.eng.alwayshome.client.model.goods.PackageDetail;

import java.util.List;

public class PackageListAdapter extends BaseListAdapter<PackageDetail> {

	public PackageListAdapter(Context context, List<PackageDetail> list) {
		super(context, list);
	}

	@Override
	public int getItemViewType(int position) {
		// Delegates unchanged to the base class, so all rows share a single view type and a single
		// holder class.
		return super.getItemViewType(position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = (View)inflater.inflate(R.layout.item_good_list, parent, false);
		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		ViewHolder childHoder = (ViewHolder)holder;
		// The item at position is read from the inherited data list, so position must be within
		// its size.
		PackageDetail packageDetail = ((PackageDetail)data.get(position));
		childHoder.name.setText("name:" + packageDetail.name);
		childHoder.remark.setText("remark:" + packageDetail.remark);
	}

	/**
	 * Caches the two TextViews looked up once per inflated row, so binding only sets their text.
	 */
	private class ViewHolder extends RecyclerView.ViewHolder {
		TextView name ;
		TextView remark;

		public ViewHolder(View itemView) {
			super(itemView);

			name = (TextView)itemView.findViewById(R.id.name);
			remark = (TextView)itemView.findViewById(R.id.remark);
		}
	}
}
