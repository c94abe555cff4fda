package de.norladex.app.shared;

public final class R {
    private R() {}
}
