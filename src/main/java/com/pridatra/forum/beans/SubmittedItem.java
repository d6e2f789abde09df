/*
 * One scraped reply or thread entry; when AuthorInfoActivity sets message, it holds HTML rather
 * than plain text.
 */
package com.pridatra.forum.beans;

public class SubmittedItem
{
    public String title;
    public String link;
    public String time;
    public String lastforumtitle;
    public String lastforumlink;
    public String views;
    public String message;
}
