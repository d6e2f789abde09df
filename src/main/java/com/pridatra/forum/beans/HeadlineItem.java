/*
 * Plain holder for a headline's title, link, forum name and author.
 */
package com.pridatra.forum.beans;

public class HeadlineItem
{
    public String title;
    public String link;
    public String forumName;
    public String author;
}
