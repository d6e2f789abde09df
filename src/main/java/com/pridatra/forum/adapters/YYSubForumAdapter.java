/*
 * Binds TopicItem rows into a list: each row shows the item's title, author, reply and time texts.
 * Tapping a row opens ContentActivity with that item's link and title as the "url" and "sub_title"
 * extras. Rows alternate between two gray backgrounds by position.
 */
package com.pridatra.forum.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pridatra.forum.beans.TopicItem;
import com.pridatra.forum.yys5.R;

import java.util.List;

public class YYSubForumAdapter extends ArrayAdapter<TopicItem>
{
    private LayoutInflater mInflater;
    private Context mContext;
    
    public YYSubForumAdapter(Context context, List<TopicItem> contents)
    {
        // Resource id 0 is passed because getView is overridden and inflates its own layout.
        super(context, 0, contents);
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        View v = convertView;
        
        // A recycled row is reused as is; only a fresh row is inflated, with no parent attached.
        if (v == null) {
            v = mInflater.inflate(R.layout.forum_item_list, null);
        }
        
        TextView txtTitle = (TextView)v.findViewById(R.id.txtTitle);
        TextView txtAuthor = (TextView)v.findViewById(R.id.txtAuthor);
        TextView txtReply = (TextView)v.findViewById(R.id.txtReply);
        TextView txtTime = (TextView)v.findViewById(R.id.txtTime);
        
        final TopicItem item = getItem(position);
        txtTitle.setText(item.title);
        txtAuthor.setText(item.author);
        txtReply.setText(item.reply);
        txtTime.setText(item.time);
        
        v.setTag(item.link);
        
        // The listener is replaced on every bind, so a recycled row opens the item it currently
        // shows, not the one it first displayed.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                
                intent.setClassName(mContext, "com.pridatra.forum.ui.ContentActivity");
            
                intent.putExtra("url", item.link);
                intent.putExtra("sub_title", item.title);
                      
                mContext.startActivity(intent);
            }
        });
        
        // Even positions get the light gray and odd ones the dark gray: rows 0 and 2 are light,
        // rows 1 and 3 are dark.
        if(position % 2 ==0) {
            v.setBackgroundColor(mContext.getResources().getColor(R.color.color_light_gray));
        } else {
            v.setBackgroundColor(mContext.getResources().getColor(R.color.color_dark_gray));
        }
        
        return v;
    }
}
