package com.velvemex.shared;

public final class R {
    private R() {}
}
