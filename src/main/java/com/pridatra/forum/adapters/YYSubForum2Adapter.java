package com.pridatra.forum.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pridatra.forum.beans.TopicItem;
import com.pridatra.forum.yys5.R;

import java.util.List;

/**
 * Topic rows of an archive forum: the rows of YYSubForumAdapter with each topic's chapter.
 */
public class YYSubForum2Adapter extends YYSubForumAdapter
{
    public YYSubForum2Adapter(Context context, List<TopicItem> contents)
    {
        super(context, contents);
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        View v = super.getView(position, convertView, parent);
        TextView txtChapter = (TextView)v.findViewById(R.id.txtChapter);
        txtChapter.setText(getItem(position).chapter);
        txtChapter.setVisibility(View.VISIBLE);
        return v;
    }
}
