/*
 * Checks fhtPrPrint, fhtPrPrintEx and fhtPrCancel on an open printer. Data goes out in blocks,
 * each followed by a progress message whose arg1 is the block number and arg2 the block count, and
 * the call ends with a FINISHED message. Each test then compares the bytes the printer received
 * with the data it sent.
 */
package com.ixdano.patioprinter.fhtuprt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrintTest extends OpenedPrinter {

    /** The progress messages so far, each as "block/total". */
    private List<String> progress(int what) {
        // AppHost.await removes only the message it returns, so every progress message is still in
        // app.messages to be collected here.
        List<String> progress = new ArrayList<String>();
        for (Message msg : app.messages) {
            if (msg.what == what) {
                progress.add(msg.arg1 + "/" + msg.arg2);
            }
        }
        return progress;
    }

    @Test
    public void printSends255ByteBlocksAndWaitsForTheEnd() {
        // 130 × 255 = 33150 bytes, exactly 130 full blocks.
        byte[] data = AppHost.data(130 * 255);
        assertEquals(fhtUprt.PRT_INVALID_PARAMETER, prt.fhtPrPrint(null, fhtUprt.PRT_ENABLE_COMPLETE));
        // 2 is neither of the completion modes and is refused before anything is sent.
        assertEquals(fhtUprt.PRT_INVALID_PARAMETER, prt.fhtPrPrint(data, 2));

        assertEquals(fhtUprt.PRT_SUCCESS, prt.fhtPrPrint(data, fhtUprt.PRT_ENABLE_COMPLETE));
        // While a print runs the status is PROCESSING and other link calls, sense among them, get
        // a sequence error.
        assertEquals(fhtUprt.STATUS_PROCESSING, prt.fhtPrGetStatus());
        assertEquals(fhtUprt.PRT_SEQUENCE_ERROR, prt.fhtPrSense());
        assertEquals(fhtUprt.PRT_SUCCESS, app.await(fhtUprt.FHTPRPRINT_FINISHED).arg1);

        List<String> progress = progress(fhtUprt.FHTPRPRINT_PROGRESS);
        assertEquals(130, progress.size());
        for (int block = 1; block <= 130; block++) {
            assertEquals(block + "/130", progress.get(block - 1));
        }
        assertArrayEquals(data, printer.printed());
        assertEquals(fhtUprt.STATUS_OPENED, prt.fhtPrGetStatus());
    }

    @Test
    public void printExSends1024ByteBlocks() {
        // 2500 bytes split as 1024 + 1024 + 452, hence three blocks.
        byte[] data = AppHost.data(2500);

        assertEquals(fhtUprt.PRT_SUCCESS, prt.fhtPrPrintEx(data, fhtUprt.PRT_DISABLE_COMPLETE));
        assertEquals(fhtUprt.PRT_SUCCESS, app.await(fhtUprt.FHTPRPRINTEX_FINISHED).arg1);

        assertEquals(List.of("1/3", "2/3", "3/3"), progress(fhtUprt.FHTPRPRINTEX_PROGRESS));
        assertArrayEquals(data, printer.printed());
    }

    @Test
    public void cancelStopsThePrintBeforeItsNextBlock() {
        // 400 × 255 bytes, 400 blocks, leaves time for the cancel to land before the print ends.
        byte[] data = AppHost.data(400 * 255);
        // With no print running there is nothing to cancel.
        assertEquals(fhtUprt.PRT_SEQUENCE_ERROR, prt.fhtPrCancel());

        assertEquals(fhtUprt.PRT_SUCCESS, prt.fhtPrPrint(data, fhtUprt.PRT_DISABLE_COMPLETE));
        assertEquals(fhtUprt.PRT_SUCCESS, prt.fhtPrCancel());
        assertEquals(fhtUprt.PRT_SUCCESS, app.await(fhtUprt.FHTPRCANCEL_FINISHED).arg1);
        // The cancelled print still ends with its own FHTPRPRINT_FINISHED, reporting success,
        // after FHTPRCANCEL_FINISHED.
        assertEquals(fhtUprt.PRT_SUCCESS, app.await(fhtUprt.FHTPRPRINT_FINISHED).arg1);

        assertTrue(printer.printed().length < data.length);
        // Once the print has ended a further cancel is a sequence error again.
        assertEquals(fhtUprt.PRT_SEQUENCE_ERROR, prt.fhtPrCancel());
    }
}
