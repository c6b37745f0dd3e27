package com.cysavan.camerapi;

final class KeyValuePair {

    private final String key;
    private final String value;

    KeyValuePair(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
