/*
 * Wraps the list of AuthorChildGroup sections shown for one author.
 */
package com.pridatra.forum.beans;

import java.util.List;

public class AuthorInfoItem
{
    public List<AuthorChildGroup> forums;
}
