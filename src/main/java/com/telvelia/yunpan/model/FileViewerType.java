/*
 * Chooses between list and grid layout; in int form only 0 means LIST.
 */
package com.telvelia.yunpan.model;

public enum  FileViewerType
{
    LIST, GRID;

    public static boolean isList(FileViewerType viewer)
    {
        return  viewer==LIST;
    }

    public static boolean isList(int viewer)
    {
        return  viewer==0;
    }
}
