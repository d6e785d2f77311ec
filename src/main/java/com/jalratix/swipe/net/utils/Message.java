package com.jalratix.swipe.net.utils;

import java.util.Objects;

/**
 * Plain mutable holder with public fields and no defaults beyond Java's own.
 */
public class Message {
    public String message;
    public Objects obj;
    public int count;
    public boolean flag;
}
