package com.jalrarel.gat.process.view;

import java.util.List;

/**
 * define device tree node item behavior
 *
 */
public interface IRTTTreeNode<T> {

    /**
     * Get the item name
     *
     * @return Name for the node
     */
    String getName();

    /**
     * Set the item name
     *
     * @param name Name for the node
     */
    void setName(String name);

    /**
     * Set the item children
     *
     * @param children for the node
     */
    void setChildren(List<T> children);

    /**
     * get the item children
     *
     * @return children for the node
     */
    List<T> getChildren();

}
