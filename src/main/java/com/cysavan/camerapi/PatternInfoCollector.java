/*
 * Adapts WaitHandler's cached regex test to a walk over a live accessibility tree, adding each
 * node whose text matches the pattern to a list the caller supplies and reads afterwards.
 */
package com.cysavan.camerapi;

import android.view.accessibility.AccessibilityNodeInfo;

import java.util.List;

/**
 * Collects accessibility nodes whose text matches the pattern.
 * Used by WaitHandler.collectMatchingInfoNodes().
 */
final class PatternInfoCollector implements NodeTraversal.AccessibilityNodeHandler {
    private WaitHandler owner;
    private List collected;

    PatternInfoCollector(WaitHandler owner, List collected) {
        this.owner = owner;
        this.collected = collected;
    }

    @Override
    public final boolean matches(AccessibilityNodeInfo node, String pattern) {
        // Nodes without text are rejected before toString is called, so null text never reaches
        // the regex.
        return node.getText() != null && owner.matchesRegex(pattern, node.getText().toString());
    }

    @Override
    public final void handle(AccessibilityNodeInfo node) {
        collected.add(node);
    }
}
