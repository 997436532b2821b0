/*
 * Represents one folder in the scriptlet tree, holding child folders and scriptlets in insertion
 * order. ScriptletServiceImpl builds these from groups, appends children while linking, and later
 * walks trees and nodes to produce JSON.
 */
package kd.bos.kingscript.scriptlet;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能描述
 *  树结构节点
 *
 */
public class ScriptletTree {

    private long id;

    private String name;

    /**
     * Holds the group's parent reference as loaded, or null for a top-level group; transient keeps
     * it out of Java serialization.
     */
    private transient Object parent;

    private List<ScriptletTree> trees = new ArrayList<>(1);

    private List<ScriptletNode> nodes = new ArrayList<>(1);

    public ScriptletTree(long id, String name, Object parent) {
        this.id = id;
        this.name = name;
        this.parent = parent;
    }

    public void addChildTree(ScriptletTree childTree) {
        trees.add(childTree);
    }

    public void addChildNode(ScriptletNode childNode) {
        nodes.add(childNode);
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Object getParent() {
        return parent;
    }

    public List<ScriptletTree> getTrees() {
        return trees;
    }

    public List<ScriptletNode> getNodes() {
        return nodes;
    }
}
