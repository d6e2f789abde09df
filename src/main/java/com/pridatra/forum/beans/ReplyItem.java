/*
 * Minimal title-and-link pair for one reply.
 */
package com.pridatra.forum.beans;

public class ReplyItem
{
    public String title;
    public String link;
}
