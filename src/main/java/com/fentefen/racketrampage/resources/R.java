package com.fentefen.racketrampage.resources;

public final class R {
  private R() {}

  public static final class drawable {
    public static final int android_notification = 0x7f08005b;

    private drawable() {}
  }

  public static final class xml {
    public static final int network_security_config = 0x7f130001;

    private xml() {}
  }
}
