package com.dalvevio.PicMessages.PagerAdapter;

/**
 * One row of MSG_CAT: its name, its IS_NEW flag and its ParseId.
 */
public class CategoryItem {
    public String name;
    public int isNew;
    public String parseId;
}
