/*
 * Describes one forum entry: title, description, link, topic fields, owner, a subForum flag, and
 * its latest post's title, author, time and link.
 */
package com.pridatra.forum.beans;

public class ForumItem 
{
    public String title;
    public String desc;
    public String link;
    public String topic;
    public String topicCount;
    public String owner;
    public boolean subForum;
    public String latestPublish;
    public String latestPublishAuthor;
    public String latestPublishTime;
    public String latestPublishLink;
}
