package app.calnorel.whatsappotp;

public final class R {
  private R() {}
}
