package app.calnorel.installedappicons;

public final class R {
    private R() {
    }
}
