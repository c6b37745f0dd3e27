/*
 * Adds nothing to PatternFilter and passes the given matcher straight to its constructor.
 */
package com.cysavan.camerapi;

final class TypedWrapper extends com.cysavan.camerapi.PatternFilter {

    TypedWrapper(com.cysavan.camerapi.StringMatcher<String> checker) {
        super(checker);
    }
}
