/*
 * Checks the query calls on an open printer. Each test sets the values the printer will report,
 * makes the call and reads the answer from the FINISHED message: arg1 is the result, and arg2 or
 * obj carries the data. Sense, get-param and get-prt-setting pass the printer's values through;
 * get-img-info unpacks them; set-auto-poff sends one to the printer. The last test checks that
 * replies split over several reads are still read whole.
 */
package com.ixdano.patioprinter.fhtuprt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QueryTest extends OpenedPrinter {

    @Test
    public void senseGivesTheStatusAndFailsOnAnErrorBit() {
        // A battery alarm is reported with success, while a cover-open status gives
        // PRT_PRINTER_ERROR; in both the status itself comes back in arg2.
        printer.status = fhtUprt.PRT_ERRSTATUS_BATTALARM;
        assertEquals(fhtUprt.PRT_SUCCESS, prt.fhtPrSense());
        Message msg = app.await(fhtUprt.FHTPRSENSE_FINISHED);
        assertEquals(fhtUprt.PRT_SUCCESS, msg.arg1);
        assertEquals(fhtUprt.PRT_ERRSTATUS_BATTALARM, msg.arg2);

        printer.status = fhtUprt.PRT_ERRSTATUS_COVEROPEN;
        assertEquals(fhtUprt.PRT_SUCCESS, prt.fhtPrSense());
        msg = app.await(fhtUprt.FHTPRSENSE_FINISHED);
        assertEquals(fhtUprt.PRT_PRINTER_ERROR, msg.arg1);
        assertEquals(fhtUprt.PRT_ERRSTATUS_COVEROPEN, msg.arg2);

        // A print while the cover is open fails the same way, with the status in arg2, and sends
        // no data to the printer.
        assertEquals(fhtUprt.PRT_SUCCESS, prt.fhtPrPrint(new byte[10], fhtUprt.PRT_ENABLE_COMPLETE));
        msg = app.await(fhtUprt.FHTPRPRINT_FINISHED);
        assertEquals(fhtUprt.PRT_PRINTER_ERROR, msg.arg1);
        assertEquals(fhtUprt.PRT_ERRSTATUS_COVEROPEN, msg.arg2);
        assertEquals(0, printer.printed().length);

        // Clearing the status and querying again shows the link still works after the errors.
        printer.status = 0;
        assertEquals(fhtUprt.PRT_SUCCESS, prt.fhtPrGetImgInfo());
        assertEquals(fhtUprt.PRT_SUCCESS, app.await(fhtUprt.FHTPRGETIMGINFO_FINISHED).arg1);
    }

    @Test
    public void imgInfoUnpacksTheImageBytesIntoFlags() {
        // Each of the 32 bytes gives 8 flags, bit b of byte i at index i*8+b, low bit first: 0x01
        // in byte 0 sets index 0; 0x82 in byte 1 has bits 1 and 7, so 9 and 15; 0x80 in byte 31
        // sets 31*8+7 = 255.
        printer.imageInfo[0] = 0x01;
        printer.imageInfo[1] = (byte) 0x82;
        printer.imageInfo[31] = (byte) 0x80;

        assertEquals(fhtUprt.PRT_SUCCESS, prt.fhtPrGetImgInfo());
        Message msg = app.await(fhtUprt.FHTPRGETIMGINFO_FINISHED);

        assertEquals(fhtUprt.PRT_SUCCESS, msg.arg1);
        byte[] expected = new byte[256];
        expected[0] = 1;
        expected[9] = 1;
        expected[15] = 1;
        expected[255] = 1;
        assertArrayEquals(expected, (byte[]) msg.obj);
    }

    @Test
    public void setAutoPOffSendsTheTimeToThePrinter() {
        // 4 is rejected before anything is sent to the printer.
        assertEquals(fhtUprt.PRT_INVALID_PARAMETER, prt.fhtPrSetAutoPOff(4));

        assertEquals(fhtUprt.PRT_SUCCESS, prt.fhtPrSetAutoPOff(fhtUprt.PRT_AUTOPOFF_3MIN));
        assertEquals(fhtUprt.PRT_SUCCESS, app.await(fhtUprt.FHTPRSETAUTOPOFF_FINISHED).arg1);
        // PRT_AUTOPOFF_3MIN must reach the printer as the value 2.
        assertEquals(2, printer.powerOffTime);
    }

    @Test
    public void getParamGivesTheParameterByte() {
        printer.parameter = 0x5A;
        assertEquals(fhtUprt.PRT_SUCCESS, prt.fhtPrGetParam());
        Message msg = app.await(fhtUprt.FHTPRGETPARAM_FINISHED);
        assertEquals(fhtUprt.PRT_SUCCESS, msg.arg1);
        assertEquals(0x5A, msg.arg2);
    }

    @Test
    public void getPrtSettingGivesTheBytesOfThatKind() {
        // Kinds on either side of the accepted range are rejected.
        assertEquals(fhtUprt.PRT_INVALID_PARAMETER, prt.fhtPrGetPrtSetting(7));
        assertEquals(fhtUprt.PRT_INVALID_PARAMETER, prt.fhtPrGetPrtSetting(-1));

        assertEquals(fhtUprt.PRT_SUCCESS, prt.fhtPrGetPrtSetting(3));
        Message msg = app.await(fhtUprt.FHTPRGETPRTSETTING_FINISHED);
        assertEquals(fhtUprt.PRT_SUCCESS, msg.arg1);
        assertArrayEquals(printer.settings[3], (byte[]) msg.obj);
    }

    @Test
    public void repliesThatArriveInPiecesAreReadWhole() {
        // A piece of 20 makes the StandInBluetoothSocket hand each reply out at most 20 bytes per
        // read, the rest read next, so both the image info and the setting bytes must be gathered
        // over several reads.
        printer.piece = 20;
        printer.imageInfo[0] = 0x01;

        assertEquals(fhtUprt.PRT_SUCCESS, prt.fhtPrGetImgInfo());
        Message msg = app.await(fhtUprt.FHTPRGETIMGINFO_FINISHED);
        assertEquals(fhtUprt.PRT_SUCCESS, msg.arg1);
        assertEquals(1, ((byte[]) msg.obj)[0]);

        assertEquals(fhtUprt.PRT_SUCCESS, prt.fhtPrGetPrtSetting(3));
        msg = app.await(fhtUprt.FHTPRGETPRTSETTING_FINISHED);
        assertEquals(fhtUprt.PRT_SUCCESS, msg.arg1);
        assertArrayEquals(printer.settings[3], (byte[]) msg.obj);
    }
}
