package com.obleria.bluetooth;

public final class R {
    private R() {}
}
