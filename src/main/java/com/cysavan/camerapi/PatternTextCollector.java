/*
 * Filters ActionRecord snapshots in the same way: the walk asks matches for each record and, when
 * it returns true, handle appends that record to the list the caller owns.
 */
package com.cysavan.camerapi;

import java.util.List;

/**
 * Collects nodes whose text matches the pattern.
 * Used by WaitHandler.findNodes().
 */
final class PatternTextCollector implements NodeTraversal.NodeHandler {
    private WaitHandler owner;
    private List collected;

    PatternTextCollector(WaitHandler owner, List collected) {
        this.owner = owner;
        this.collected = collected;
    }

    @Override
    public final boolean matches(ActionRecord node, String pattern) {
        // Records with null text count as non-matches.
        if (node.getText() != null) {
            return owner.matchesRegex(pattern, node.getText());
        }
        return false;
    }

    @Override
    public final void handle(ActionRecord node) {
        collected.add(node);
    }
}
