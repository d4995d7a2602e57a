/*
 * Checks how the link recovers from bad or missing replies. Each test opens the printer, queues
 * replies the printer gives in place of its own to one command, runs a print or a sense, and
 * checks the result code and the bytes the printer got. Cases that recover must still succeed with
 * all 300 bytes printed; cases past the retries must end in an error.
 */
package com.ixdano.patioprinter.fhtuprt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.ixdano.patioprinter.fhtuprt.stubs.StandInPrinter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The link's recovery (PrtCommMatrix), through the calls that run over it. */
@RunWith(RobolectricTestRunner.class)
public class RecoveryTest {
    private final AppHost app = new AppHost();
    private final StandInPrinter printer = new StandInPrinter("00:11:22:33:44:55", "PATIO-1");
    /**
     * 300 bytes, printed with PRT_DISABLE_COMPLETE except where the end of printing is itself
     * under test.
     */
    private final byte[] data = AppHost.data(300);
    private fhtUprt prt;

    @Before
    public void switchOn() {
        printer.switchOn();
    }

    @After
    public void close() {
        app.term(prt);
        printer.switchOff();
    }

    /**
     * Runs one print to its end and returns arg1 of its FHTPRINT_FINISHED message.
     */
    private int print(int prtcomp) {
        assertEquals(fhtUprt.PRT_SUCCESS, prt.fhtPrPrint(data, prtcomp));
        return app.await(fhtUprt.FHTPRPRINT_FINISHED).arg1;
    }

    /** The first block gets this reply: the print still succeeds with all its data. */
    private void assertThePrintRecoversFrom(byte[] reply) {
        prt = app.open(printer);
        printer.queue(fhtUprt.Cmd_SOH, reply);

        assertEquals(fhtUprt.PRT_SUCCESS, print(fhtUprt.PRT_DISABLE_COMPLETE));
        assertArrayEquals(data, printer.printed());
    }

    @Test
    public void aNakResendsTheBlock() {
        assertThePrintRecoversFrom(printer.reply(StandInPrinter.NAK));
    }

    @Test
    public void nakPastTheLimitGivesCommunicationError() {
        prt = app.open(printer);
        byte[] nak = printer.reply(StandInPrinter.NAK);
        // Seven NAKs in a row are expected to exhaust the resends, so the print fails with nothing
        // counted as printed.
        printer.queue(fhtUprt.Cmd_SOH, nak, nak, nak, nak, nak, nak, nak);

        assertEquals(fhtUprt.PRT_COMMUNICATION_ERROR, print(fhtUprt.PRT_DISABLE_COMPLETE));
        assertEquals(0, printer.printed().length);
    }

    @Test
    public void aWackIsProddedWithEnqAndTheBlockResent() {
        assertThePrintRecoversFrom(printer.reply(StandInPrinter.WACK));
    }

    @Test
    public void aSilentBlockIsProddedWithEnqAndResent() {
        assertThePrintRecoversFrom(new byte[0]);
    }

    @Test
    public void aCanCountsAsAck() {
        prt = app.open(printer);
        printer.queue(fhtUprt.Cmd_EOT, printer.reply(StandInPrinter.CAN));

        assertEquals(fhtUprt.PRT_SUCCESS, prt.fhtPrSense());
        assertEquals(fhtUprt.PRT_SUCCESS, app.await(fhtUprt.FHTPRSENSE_FINISHED).arg1);
    }

    @Test
    public void anEnqReplyWithABadCrcIsAskedAgain() {
        // Flips the low bit of one byte of the printer's info frame. It is queued before open so
        // the open meets it, and reaching STATUS_OPENED shows the frame was asked for again.
        byte[] bad = printer.infoFrame();
        bad[86] ^= 0x01;
        printer.queue(fhtUprt.Cmd_ENQ, bad);

        prt = app.open(printer);
        assertEquals(fhtUprt.STATUS_OPENED, prt.fhtPrGetStatus());
    }

    @Test
    public void aSilentPrinterGivesCommunicationErrorAfterTheRetries() {
        prt = app.open(printer);
        byte[] none = new byte[0];
        // Nine empty replies to Cmd_C are expected to outlast the retries.
        printer.queue(fhtUprt.Cmd_C, none, none, none, none, none, none, none, none, none);

        assertEquals(fhtUprt.PRT_COMMUNICATION_ERROR, print(fhtUprt.PRT_DISABLE_COMPLETE));
    }

    @Test
    public void aPrinterNeverBusyAfterAPrintGivesNotPrinted() {
        prt = app.open(printer);
        // With busyPolls 0 the printer never reports being busy after the data, and
        // PRT_ENABLE_COMPLETE makes the library wait for that, giving PRT_NOT_PRINTED_ERROR.
        printer.busyPolls = 0;

        assertEquals(fhtUprt.PRT_NOT_PRINTED_ERROR, print(fhtUprt.PRT_ENABLE_COMPLETE));
    }

    @Test
    public void aFailedReadGivesConnectionError() {
        prt = app.open(printer);
        // Switched off, the printer leaves range, so the socket's next write queues its closed
        // marker and the read throws IOException, reported as PRT_CONNECTION_ERROR.
        printer.switchOff();

        assertEquals(fhtUprt.PRT_SUCCESS, prt.fhtPrSense());
        assertEquals(fhtUprt.PRT_CONNECTION_ERROR, app.await(fhtUprt.FHTPRSENSE_FINISHED).arg1);
    }
}
