/*
 * Named, expandable group of ForumItem entries, with isExpanded recording its open state.
 */
package com.pridatra.forum.beans;

import java.util.List;

public class ForumChildGroup
{
    public String groupName;
    public boolean isExpanded;
    public List<ForumItem> itemList;
}
