/*
 * Keeps activity nodes in a doubly linked list whose head, top, is the most recently pushed or
 * brought-forward node, with next leading toward older nodes and previous toward newer ones. push,
 * remove and bringToFront relink nodes and set dirty; size and getAt read a snapshot list rebuilt
 * from top only when dirty, so index 0 is the top.
 */
package com.zenletia.dispatch;

import android.app.Activity;

import com.zenletia.lifecycle.ComponentStore;

import java.util.ArrayList;
import java.util.List;

public class ActivityStack {

    public ComponentStore top;

    public List<ComponentStore> snapshot = new ArrayList<>();
    public boolean dirty = false;

    public ComponentStore getTop() {
        return top;
    }

    /**
     * Matches by reference identity from top downward and returns null when no node holds the
     * activity.
     */
    public ComponentStore findNode(Activity activity) {
        ComponentStore node = top;

        while (node != null) {
            if (node.getActivity() == activity) {
                break;
            }
            node =  node.next;
        }

        return node;
    }

    public void push(ComponentStore node) {
        ComponentStore oldTop = top;
        node.previous = null;

        if (oldTop == null) {
            node.next = null;
        } else {
            node.next = oldTop;
            oldTop.previous = node;
        }

        top = node;
        dirty = true;
    }

    public void remove(ComponentStore node) {
        if (node.previous != null) {
            node.previous.next = node.next;
        }
        if (node.next != null) {
            node.next.previous = node.previous;
        }

        // When the removed node was the head, the next older node becomes top; removing the only
        // node leaves top null.
        if (top == node) {
            top = node.next;
        }

        node.next = null;
        node.previous = null;
        dirty = true;
    }

    public ComponentStore bringToFront(Activity activity) {
        // Find the node.
        ComponentStore node = findNode(activity);

        if (node != null) {
            if (node != top) {
                // Move the node to the top of stack.
                remove(node);
                // Example: with C, B, A from top and B found, remove leaves C, A and push gives B,
                // C, A.
                push(node);
            }
        }

        return node;
    }

    private void rebuildIfDirty() {
        if (dirty) {
            dirty = false;
            snapshot.clear();

            ComponentStore node = top;
            while (node != null) {
                snapshot.add(node);
                node = node.next;
            }
        }
    }

    public int size() {
        rebuildIfDirty();
        return snapshot.size();
    }

    public ComponentStore getAt(int position) {
        rebuildIfDirty();

        // A position outside 0 to size() - 1 throws IndexOutOfBoundsException, as ArrayList.get
        // does.
        return snapshot.get(position);
    }
}
