/*
 * Stand-in for the earbud vendor's data operation interface (not served by any registry): a model
 * that reads itself from bytes (parse returns the bytes used, 0 when they do not fit) and writes
 * itself back (toData).
 */
package com.jieli.jl_rcsp.interfaces.cmd;

public interface IDataOp {
    int parse(byte[] data);

    byte[] toData();
}
