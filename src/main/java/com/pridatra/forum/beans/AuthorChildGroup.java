/*
 * Named, expandable group of SubmittedItem entries, with isExpanded recording whether it is shown
 * open.
 */
package com.pridatra.forum.beans;

import java.util.List;

public class AuthorChildGroup
{
    public String groupName;
    public boolean isExpanded;
    public List<SubmittedItem> itemList;
}
