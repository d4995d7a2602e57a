package com.ixdano.patioprinter.fhtuprt;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the app around the library: a Handler on the main looper that keeps every message, and
 * the host's main loop, which keeps idling the main looper while a test waits for a message.
 */
class AppHost {
    final List<Message> messages = new ArrayList<Message>();
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            messages.add(Message.obtain(msg));
        }
    };

    /** Runs the main loop until a message with this what arrives, and returns the first one. */
    Message await(int what) {
        long end = System.currentTimeMillis() + 60000L;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Message msg : messages) {
                if (msg.what == what) {
                    messages.remove(msg);
                    return msg;
                }
            }
            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {
                break;
            }
        }
        fail("no message " + what);
        return null;
    }
}
