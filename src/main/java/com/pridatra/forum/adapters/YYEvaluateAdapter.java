/*
 * Shows evaluations as a flat list, one row per EvaluationItem held by ArrayAdapter, each with
 * author, time, content and comments texts.
 */
package com.pridatra.forum.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pridatra.forum.beans.EvaluationItem;
import com.pridatra.forum.yys5.R;

import java.util.List;

public class YYEvaluateAdapter extends ArrayAdapter<EvaluationItem> {

	private Context mContext;
    private LayoutInflater mInflater;
	
	public YYEvaluateAdapter(Context context, List<EvaluationItem> contents) {
		super(context, 0, contents);
		mContext = context;
		mInflater = LayoutInflater.from(context);
	}

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused when given, otherwise the layout is inflated without a parent;
        // all four fields are overwritten on every bind, so no text from a previous item remains.
        View v = convertView;
        if (v == null) {
            v = mInflater.inflate(R.layout.evaluation_item, null);
        }
        
        TextView txtEvaluationAuthor = 
        		(TextView)v.findViewById(R.id.txtEvaluationAuthor);
        TextView txtEvaluationTime = 
        		(TextView)v.findViewById(R.id.txtEvaluationTime);
        TextView txtEvaluationContent = 
        		(TextView)v.findViewById(R.id.txtEvaluationContent);
        TextView txtEvaluationComments = 
        		(TextView)v.findViewById(R.id.txtEvaluationComments);
        
        // Reads from the list passed to the constructor, so position must lie within its size.
        EvaluationItem item = getItem(position);
        
        txtEvaluationAuthor.setText(item.author);
    	txtEvaluationTime.setText(item.time);
    	txtEvaluationContent.setText(item.content);
    	txtEvaluationComments.setText(item.comments);
    	
    	return v;
    }
}
