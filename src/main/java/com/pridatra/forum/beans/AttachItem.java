/*
 * Plain holder for one attachment's size, title, link and comments text.
 */
package com.pridatra.forum.beans;

public class AttachItem 
{
    public String size;
    public String title;
    public String link;
    public String comments;
}
