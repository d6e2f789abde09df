/*
 * Holds one post: its link, author name and links, time, the lou and louReplyLink values, content,
 * sig, and its evaluation and attachment lists.
 */
package com.pridatra.forum.beans;

import java.util.List;

public class ContentItem
{
    public String link;
    
    public String author;
    public String authorLink;
    public String authorImgLink;
    public String time;
    
    public String lou;
    public String louReplyLink;
    public String content;
    public String sig;
    
    public List<EvaluationItem> evaluations;
    public List<AttachItem> attachments;
}
