package com.dc.angry.base.arch.node;

import com.dc.angry.base.arch.action.Action1;
import com.dc.angry.base.arch.func.Func1;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A tree keyed by path segments. Each node holds a value, which stays null for nodes that only lead
 * to deeper ones. Children keep the order in which they were added.
 */
public class TreeNode<T> {

    public T value;
    public final Path path;
    public final Map<String, TreeNode<T>> children = new LinkedHashMap<>();

    public TreeNode(T value, Path path) {
        this.value = value;
        this.path = path;
    }

    /**
     * The node at path below this one (this node for the empty path), or null if there is none.
     */
    public TreeNode<T> find(Path path) {
        TreeNode<T> node = this;
        for (String segment : path.getSegments()) {
            node = node.children.get(segment);
            if (node == null) {
                return null;
            }
        }
        return node;
    }

    /**
     * Sets the value at path below this node, creating the missing nodes on the way.
     */
    public void put(Path path, T value) {
        TreeNode<T> node = this;
        StringBuilder walked = new StringBuilder();
        for (String segment : path.getSegments()) {
            if (walked.length() > 0) {
                walked.append('/');
            }
            walked.append(segment);
            TreeNode<T> child = node.children.get(segment);
            if (child == null) {
                child = new TreeNode<>(null, new Path(walked.toString()));
                node.children.put(segment, child);
            }
            node = child;
        }
        node.value = value;
    }

    /**
     * Calls action with the value of every node below root, level by level. The root itself and
     * nodes without a value are passed over.
     */
    public static <T> void doBreadthFirst(TreeNode<T> root, Action1<T> action) {
        doBreadthFirst2(root, node -> {
            if (node.value != null) {
                action.call(node.value);
            }
            return true;
        });
    }

    /**
     * Calls visit with every node below root, level by level; the root itself is passed over. The
     * children of a node are walked only if visit returned true for it.
     */
    public static <T> void doBreadthFirst2(TreeNode<T> root, Func1<Boolean, TreeNode<T>> visit) {
        Deque<TreeNode<T>> queue = new ArrayDeque<>(root.children.values());
        while (!queue.isEmpty()) {
            TreeNode<T> node = queue.poll();
            Boolean descend = visit.call(node);
            if (descend != null && descend) {
                queue.addAll(node.children.values());
            }
        }
    }
}
