package com.obleria.network;

public final class R {
    private R() {}
}
