package com.weldelio.sample;

public final class R {
  private R() {}
}
