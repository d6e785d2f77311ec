package com.jalratix.swipe.net.utils;

/**
 * Plain mutable holder with public fields and no defaults beyond Java's own.
 */
public class Message {
    public String message;
    public Object obj;
    public int count;
    public boolean flag;
}
