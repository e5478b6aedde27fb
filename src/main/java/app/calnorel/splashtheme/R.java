package app.calnorel.splashtheme;

public final class R {
    private R() {}
}
