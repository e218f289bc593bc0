package org.jalsavex.capture;

public final class R {
    private R() {}
}
