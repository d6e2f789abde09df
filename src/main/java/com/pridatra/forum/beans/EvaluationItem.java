/*
 * Plain holder for one evaluation entry: time, author, content and comments.
 */
package com.pridatra.forum.beans;

public class EvaluationItem 
{
    public String time;
    public String author;
    public String content;
    public String comments;
}
