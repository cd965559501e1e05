/*
 * Serializable tree node holding data, a parent link and children keyed by lowercased path in
 * insertion order, so lookups ignore case; the public child method gets or creates a node through
 * the package-level overload, and each node stores two list positions that callers set freely.
 */
package ch.renvilia.idbrowser.utils;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class Tree<T> implements Serializable {

    private static final long serialVersionUID = 6303654700519352717L;
    private final T data;
    private final Tree parent;
    private final LinkedHashMap<String, Tree> children = new LinkedHashMap<>();

    private int firstVisiblePosition = 0;
    private int selectedPosition = 0;

    public Tree(T data, Tree parent) {
        this.data = data;
        this.parent = parent;
    }

    /**
     * Get-or-create: child("Foo", a) then child("FOO", b) both return the node holding a, and b is
     * dropped.
     */
    public Tree child(final String globalPath, T data) {

        if (this.children.containsKey(globalPath.toLowerCase())) {
            return children.get(globalPath.toLowerCase());
        } else {
            return child(globalPath.toLowerCase(), new Tree<>(data, this));
        }
    }

    /**
     * Inserts only when the key is absent, yet always returns the given tree, even if another node
     * already holds that key.
     */
    Tree child(String globalPath, Tree<T> tree) {
        if (!children.containsKey(globalPath.toLowerCase())) {
            children.put(globalPath.toLowerCase(), tree);
        }

        return tree;
    }

    public Map<String,Tree> getChildren() {
        return children;
    }

    public T getData() {
        return data;
    }

    public Tree getParent() {
        return parent;
    }

    public void clearChildren() {
        this.children.clear();
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public int getFirstVisiblePosition() {
        return firstVisiblePosition;
    }

    public void setFirstVisiblePosition(int firstVisiblePosition) {
        this.firstVisiblePosition = firstVisiblePosition;
    }
}
