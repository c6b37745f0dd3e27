package com.cysavan.camerapi;

interface Resolver {

	public KeyValuePair resolveKey(String prefix, String name);

}
