package com.ixdano.patioprinter.fhtuprt.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ixdano.patioprinter.fhtuprt.fhtUprt;
import com.ixdano.patioprinter.fhtuprt.stubs.StandInPrinter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays an app that finds two stand-in printers, opens the first, prints a line of text on it,
 * senses it and closes it. Robolectric is the host: the app's Handler runs on the main looper,
 * which this example keeps idling while it waits for a message.
 * Run it with: mvn -B -q test -Dtest=PrintExample
 */
@RunWith(RobolectricTestRunner.class)
public class PrintExample {
    private static final String[] NAMES = {"FHTPRFIND_FINISHED", "FHTPROPEN_FINISHED", "FHTPRCLOSE_FINISHED",
        "FHTPRPRINT_PROGRESS", "FHTPRPRINT_FINISHED", "FHTPRCANCEL_FINISHED", "FHTPRSENSE_FINISHED",
        "FHTPRGETIMGINFO_FINISHED", "FHTPRSETAUTOPOFF_FINISHED", "FHTPRPRINTEX_PROGRESS", "FHTPRPRINTEX_FINISHED",
        "FHTPRGETPARAM_FINISHED", "FHTPRGETPRTSETTING_FINISHED"};
    private final List<Message> messages = new ArrayList<Message>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            System.out.println("message " + NAMES[msg.what] + " arg1=" + msg.arg1 + " arg2=" + msg.arg2);
            messages.add(Message.obtain(msg));
        }
    };

    @Test
    public void run() throws InterruptedException {
        StandInPrinter printer = new StandInPrinter("00:11:22:33:44:55", "PATIO-1").switchOn();
        new StandInPrinter("00:11:22:33:44:66", "PATIO-2").switchOn();
        fhtUprt prt = new fhtUprt();
        String text = "Hello from fhtUprt\n";

        System.out.println("fhtPrInit " + prt.fhtPrInit(RuntimeEnvironment.getApplication(), handler));
        System.out.println("fhtPrFind " + prt.fhtPrFind());
        Message found = await(fhtUprt.FHTPRFIND_FINISHED);
        for (fhtUprt.BTHPRTINFO info : (fhtUprt.BTHPRTINFO[]) found.obj) {
            System.out.println("  found " + info.szBtAddr + " " + info.szBtName);
        }
        String address = ((fhtUprt.BTHPRTINFO[]) found.obj)[0].szBtAddr;
        System.out.println("fhtPrOpen " + prt.fhtPrOpen(address));
        await(fhtUprt.FHTPROPEN_FINISHED);
        System.out.println("fhtPrPrint " + prt.fhtPrPrint(text.getBytes(), fhtUprt.PRT_ENABLE_COMPLETE));
        await(fhtUprt.FHTPRPRINT_FINISHED);
        System.out.println("fhtPrSense " + prt.fhtPrSense());
        System.out.println("  status 0x" + Integer.toHexString(await(fhtUprt.FHTPRSENSE_FINISHED).arg2));
        System.out.println("fhtPrClose " + prt.fhtPrClose());
        await(fhtUprt.FHTPRCLOSE_FINISHED);
        System.out.println("fhtPrTerm " + prt.fhtPrTerm());
        System.out.print("the printer received: " + new String(printer.printed()));
    }

    /** The host's main loop: idles the main looper until a message with this what has come. */
    private Message await(int what) throws InterruptedException {
        for (;;) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Message msg : messages) {
                if (msg.what == what) {
                    return msg;
                }
            }
            Thread.sleep(10L);
        }
    }
}
