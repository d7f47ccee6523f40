/*
 * Holds a kind code, a title and a vector of children, all public and mutable.
 */
package unnamed;

import java.util.Vector;

public final class Node {

    public int kind;
    public String title;
    public Vector children;

    public Node(int kind, String title, Vector children) {
        this.kind = kind;
        this.title = title;
        this.children = children;
    }
}
