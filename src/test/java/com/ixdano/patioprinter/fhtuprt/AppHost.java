package com.ixdano.patioprinter.fhtuprt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ixdano.patioprinter.fhtuprt.stubs.StandInPrinter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * Plays the app around the library: a Handler on the main looper that keeps every message, and
 * the host's main loop, which keeps idling the main looper while a test waits.
 */
class AppHost {
    final List<Message> messages = new CopyOnWriteArrayList<Message>();
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            messages.add(Message.obtain(msg));
        }
    };

    /** Runs the main loop until done holds; fails after a minute. */
    void loopUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 60000L;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5L);
            } catch (InterruptedException e) {
                fail("interrupted");
            }
        }
    }

    /** Runs the main loop until a message with this what arrives, and takes the first one. */
    Message await(int what) {
        loopUntil(() -> messages.stream().anyMatch(m -> m.what == what));
        Message msg = messages.stream().filter(m -> m.what == what).findFirst().get();
        messages.remove(msg);
        return msg;
    }

    /** Print data of this size, each byte from its index. */
    static byte[] data(int size) {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            data[i] = (byte) (i * 7);
        }
        return data;
    }

    /** Inits the library as this app and opens the printer, which is on. */
    fhtUprt open(StandInPrinter printer) {
        fhtUprt prt = new fhtUprt();
        assertEquals(fhtUprt.PRT_SUCCESS, prt.fhtPrInit(RuntimeEnvironment.getApplication(), handler));
        assertEquals(fhtUprt.PRT_SUCCESS, prt.fhtPrOpen(printer.address));
        assertEquals(fhtUprt.PRT_SUCCESS, await(fhtUprt.FHTPROPEN_FINISHED).arg1);
        return prt;
    }

    /** Ends the library's work: fhtPrTerm, and the main loop until it is back in STATUS_NOINIT. */
    void term(fhtUprt prt) {
        assertEquals(fhtUprt.PRT_SUCCESS, prt.fhtPrTerm());
        loopUntil(() -> prt.fhtPrGetStatus() == fhtUprt.STATUS_NOINIT);
    }
}
