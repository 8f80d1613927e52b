package com.lanlano.buffer;

/** One EPG entry; start and end are in seconds since the epoch. */
public final class Programme {
    public String title = "";
    public String description = "";
    public long start;
    public long end;
}
