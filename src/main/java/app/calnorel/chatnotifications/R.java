package app.calnorel.chatnotifications;

public final class R {
    private R() {}
}
