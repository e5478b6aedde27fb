package app.calnorel.composerinput;

public final class R {
    private R() {}
}
