package app.calnorel.mediastorage;

public final class R {
    private R() {}
}
