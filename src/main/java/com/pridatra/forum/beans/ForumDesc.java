/*
 * Pairs a list of headlines with the grouped list of forums.
 */
package com.pridatra.forum.beans;

import java.util.List;

public class ForumDesc
{
    public List<HeadlineItem> headlines;
    public List<ForumChildGroup> forums;
}
