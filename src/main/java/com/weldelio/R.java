package com.weldelio;

public final class R {
    private R() {}
}
