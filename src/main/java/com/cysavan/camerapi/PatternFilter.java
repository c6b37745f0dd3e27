package com.cysavan.camerapi;

class PatternFilter {

    private final StringMatcher<String> checker;

    PatternFilter(StringMatcher<String> checker) {
        this.checker = checker;
    }
}
