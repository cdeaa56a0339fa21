package com.soltania.mlcardscanner.ml_card_scanner;

public final class R {

    private R() {
    }

}
