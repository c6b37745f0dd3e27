package com.cysavan.camerapi.core.util;

public enum Status {
    Initialize, Pending, Running, FinishedSuccessfully, FinishedWithError
}
