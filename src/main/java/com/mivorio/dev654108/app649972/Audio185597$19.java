package com.mivorio.dev654108.app649972;

import android.widget.Toast;

final class Audio185597$19 implements Runnable {
    final Audio185597 outer;

    Audio185597$19(Audio185597 audio) {
        this.outer = audio;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
