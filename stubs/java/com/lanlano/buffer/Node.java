// Stands in for a drawing library's scene node: position, owning layer and a tag.
package com.lanlano.buffer;

public final class Node {
    public Layer owner;
    public float x;
    public float y;
    public Object tag;
}
