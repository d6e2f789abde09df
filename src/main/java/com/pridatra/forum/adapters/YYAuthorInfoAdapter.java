/*
 * Backs an expandable list of a member's activity: each group is one entry of the info item's
 * forums list, titled by its groupName, and its children are that entry's itemList. A child row
 * shows a title and, when the item has a message, that message rendered from HTML plus a
 * forum-and-time line; tapping a row opens ContentActivity for that item. Group headers show the
 * name and an up or down arrow taken from the group's own isExpanded flag.
 */
package com.pridatra.forum.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridatra.forum.beans.AuthorInfoItem;
import com.pridatra.forum.beans.SubmittedItem;
import com.pridatra.forum.yys5.R;
import com.pridatra.views.BaseSpannableTextView;
import com.pridatra.views.HtmlDataParser;

public class YYAuthorInfoAdapter extends BaseExpandableListAdapter {

	private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Every count and lookup below reads straight from this object's forums list, which the
     * adapter keeps by reference.
     */
    private AuthorInfoItem mInfoItem;

    public YYAuthorInfoAdapter(Context context, AuthorInfoItem desc) {
    	mContext = context;
    	mInflater = LayoutInflater.from(context);
    	mInfoItem = desc;
    }
    
    @Override
	public Object getChild(int groupPosition, int childPosition) {
		return mInfoItem.forums.get(groupPosition).itemList.get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// The id is the child index within its group, so the third child of any group has id 2.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		View v = convertView;
        if (v == null) {
            v = mInflater.inflate(R.layout.author_info_item, null);
        }
        
        LinearLayout layout = (LinearLayout) v.findViewById(R.id.infoLayout);
        TextView txtTitle = (TextView) v.findViewById(R.id.txtTitle);
        BaseSpannableTextView txtMsg = (BaseSpannableTextView)
        		v.findViewById(R.id.txtMsg);
        TextView txtPostInfo = (TextView) v.findViewById(R.id.txtPostInfo);
        txtTitle.setText(
        		mInfoItem.forums.get(groupPosition).itemList.get(childPosition).title);
        txtTitle.setTag(
        		mInfoItem.forums.get(groupPosition).itemList.get(childPosition).link);
        // A null message hides both the message and the post info; the else branch makes them
        // visible again because a recycled row may have them hidden.
        if(mInfoItem.forums.get(groupPosition).itemList.get(childPosition).message == null) {
        	txtMsg.setVisibility(View.GONE);
        	txtPostInfo.setVisibility(View.GONE);
        } else {
        	txtMsg.setVisibility(View.VISIBLE);
        	txtPostInfo.setVisibility(View.VISIBLE);
        	txtMsg.setMovementMethod(LinkMovementMethod.getInstance());
        	// The message is parsed as HTML into spannable text before loadImage is called;
        	// LinkMovementMethod makes its links respond to taps.
        	txtMsg.setSpannableText(new HtmlDataParser(mContext,
        			mInfoItem.forums.get(groupPosition).itemList.get(childPosition).message));
	        txtMsg.loadImage();
	        // Reads as forum title, a vertical bar, then time: a title Main and a time 10:05 give
	        // Main | 10:05.
	        txtPostInfo.setText(
	        		mInfoItem.forums.get(groupPosition).itemList.get(childPosition).lastforumtitle
	        		+ " | " + 
	        		mInfoItem.forums.get(groupPosition).itemList.get(childPosition).time
	        		);
        }
        // The whole item is kept as the row tag, and the listener reads it at click time, so a
        // recycled row opens the item it currently shows.
        v.setTag(
        		mInfoItem.forums.get(groupPosition).itemList.get(childPosition));
        
        v.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// The target activity is named by a string, so renaming that class means changing
				// this string too.
				intent.setClassName(mContext, "com.pridatra.forum.ui.ContentActivity");
				intent.putExtra("url", ((SubmittedItem)v.getTag()).link);
				intent.putExtra("sub_title", ((SubmittedItem)v.getTag()).title);
				mContext.startActivity(intent);
			}
		});
        
        return v;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return mInfoItem.forums.get(groupPosition).itemList.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mInfoItem.forums.get(groupPosition).groupName;
	}

	@Override
	public int getGroupCount() {
		return mInfoItem.forums.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}
	
	/**
	 * Builds a plain header TextView in code: full width, 64 pixels high, 36 pixels of left
	 * padding, 20sp black text.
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
        txtGroupTitle.setText(mInfoItem.forums.get(groupPosition).groupName);
        
        // The arrow follows the bean's isExpanded field rather than the isExpanded argument, so
        // that field has to change when the group is toggled for the arrow to flip.
        if(mInfoItem.forums.get(groupPosition).isExpanded) {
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
