/*
 * Lists attachments as single text rows, one per AttachItem in the list that ArrayAdapter holds.
 */
package com.pridatra.forum.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pridatra.forum.beans.AttachItem;
import com.pridatra.forum.yys5.R;

import java.util.List;

public class YYAttachAdapter extends ArrayAdapter<AttachItem> {

	private Context mContext;
    private LayoutInflater mInflater;
	
	public YYAttachAdapter(Context context, List<AttachItem> contents) {
		super(context, 0, contents);
		mContext = context;
		mInflater = LayoutInflater.from(context);
	}

	@Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            v = mInflater.inflate(R.layout.attach_item, null);
        }
        
        TextView txtAttachLink = (TextView) v.findViewById(R.id.txtAttachLink);
        AttachItem item = getItem(position);
        // Title and size are concatenated directly, with no separator between them.
        txtAttachLink.setText(item.title + item.size);
        // The link becomes the tag of both the text view and the row, replacing any tag left on a
        // recycled row.
        txtAttachLink.setTag(item.link);
        v.setTag(item.link);
        return v;
    }
}
