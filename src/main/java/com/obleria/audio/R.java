package com.obleria.audio;

public final class R {
    private R() {}
}
