package com.cysavan.camerapi;

final class TypedWrapper extends com.cysavan.camerapi.PatternFilter {

    TypedWrapper(com.cysavan.camerapi.Checker<String> checker) {
        super(checker);
    }
}
