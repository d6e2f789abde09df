/*
 * One topic row: chapter, title, link, author, reply text and time.
 */
package com.pridatra.forum.beans;

public class TopicItem
{
    public String chapter;
    public String title;
    public String link;
    public String author;
    public String reply;
    public String time;
}
