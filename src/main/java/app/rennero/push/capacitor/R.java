package app.rennero.push.capacitor;

public final class R { private R() { } }
