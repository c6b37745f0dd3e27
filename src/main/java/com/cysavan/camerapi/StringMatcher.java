/*
 * Single-method predicate over T; RegexFilter implements it raw, taking Object.
 */
package com.cysavan.camerapi;

interface StringMatcher<T> {
	boolean test(T value);
}
