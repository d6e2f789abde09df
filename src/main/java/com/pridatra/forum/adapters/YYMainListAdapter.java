/*
 * Backs the forum index as an expandable list: each group is one entry of the description's forums
 * list, titled by its groupName, and its children are that entry's itemList. Child rows show topic
 * figures, title, description and latest post. Group headers show the name and an up or down
 * arrow. No click handling is set here.
 */
package com.pridatra.forum.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridatra.forum.beans.ForumDesc;
import com.pridatra.forum.yys5.R;

public class YYMainListAdapter extends BaseExpandableListAdapter {

	private Context mContext;
    private LayoutInflater mInflater;
    /**
     * All counts and lookups index straight into this object's forums list, kept by reference.
     */
    private ForumDesc mDesc;

    public YYMainListAdapter(Context context, ForumDesc desc) {
    	mContext = context;
    	mInflater = LayoutInflater.from(context);
    	mDesc = desc;
    }
    
    @Override
	public Object getChild(int groupPosition, int childPosition) {
		return mDesc.forums.get(groupPosition).itemList.get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// The id is the child index within its group, so the first child of every group has id 0.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		View v = convertView;
        // Every text field is set on each bind, so a recycled row shows only the current board.
        if (v == null) {
            v = mInflater.inflate(R.layout.main_item, null);
        }
        TextView txtTopic = (TextView) v.findViewById(R.id.txtTopic);
        TextView txtTitle = (TextView) v.findViewById(R.id.txtTitle);
        TextView txtDesc = (TextView) v.findViewById(R.id.txtDesc);
        TextView txtLatestPublish = (TextView) v.findViewById(R.id.txtLatestPublish);
        // Topic and topicCount are joined with a slash: 12 and 340 show as 12/340.
        txtTopic.setText(mDesc.forums.get(groupPosition).itemList.get(childPosition).topic + "/"
        		+ mDesc.forums.get(groupPosition).itemList.get(childPosition).topicCount);
        txtTitle.setText(mDesc.forums.get(groupPosition).itemList.get(childPosition).title);
        txtDesc.setText(mDesc.forums.get(groupPosition).itemList.get(childPosition).desc);
        txtLatestPublish.setText(mDesc.forums.get(groupPosition).itemList.get(childPosition).latestPublish);
        
        return v;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return mDesc.forums.get(groupPosition).itemList.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mDesc.forums.get(groupPosition).groupName;
	}

	@Override
	public int getGroupCount() {
		return mDesc.forums.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}
	
	/**
	 * Builds a header TextView in code: full width, 64 pixels high, 36 pixels of left padding,
	 * 20sp black text.
	 */
	TextView getTextView() {
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 64);
        TextView textView = new TextView(mContext);
        textView.setLayoutParams(lp);
        // Center the text vertically
        textView.setGravity(Gravity.CENTER_VERTICAL);
        // Set the text starting position
        textView.setPadding(36, 0, 0, 0);
        textView.setTextSize(20);
        textView.setTextColor(Color.BLACK);
        return textView;
    }

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		View v = convertView;
        if (v == null) {
            v = mInflater.inflate(R.layout.main_group_title, null);
        }
        
        TextView txtGroupTitle = (TextView) v.findViewById(R.id.txtGroupTitle);
        ImageView imgView = (ImageView) v.findViewById(R.id.imageExpand);
        txtGroupTitle.setText(mDesc.forums.get(groupPosition).groupName);
        
        // The arrow follows the group's own isExpanded field, not the isExpanded argument, so that
        // field has to change when a group is toggled for the arrow to flip.
        if(mDesc.forums.get(groupPosition).isExpanded) {
        	imgView.setImageResource(R.drawable.arrow2_up);
        } else {
        	imgView.setImageResource(R.drawable.arrow2_down);
        }

        return v;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
