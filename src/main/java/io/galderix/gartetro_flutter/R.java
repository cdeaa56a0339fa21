package io.galderix.gartetro_flutter;

public final class R {
  private R() {
  }
}
