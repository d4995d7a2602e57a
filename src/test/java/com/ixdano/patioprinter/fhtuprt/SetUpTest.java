/*
 * Walks one fhtUprt through its life cycle. Before init, fhtPrGetStatus answers STATUS_NOINIT and
 * the other calls give a sequence error; bad init arguments leave it uninitialised. After init the
 * status is CLOSED and calls that need an open link are refused. Term returns it to NOINIT, so
 * init can run again.
 */
package com.ixdano.patioprinter.fhtuprt;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetUpTest {

    @Test
    public void initGetStatusAndTerm() {
        Context context = RuntimeEnvironment.getApplication();
        AppHost app = new AppHost();
        fhtUprt prt = new fhtUprt();

        assertEquals(fhtUprt.STATUS_NOINIT, prt.fhtPrGetStatus());
        assertEquals(fhtUprt.PRT_SEQUENCE_ERROR, prt.fhtPrTerm());
        assertEquals(fhtUprt.PRT_SEQUENCE_ERROR, prt.fhtPrFind());
        // A null context or handler is an invalid parameter, and the status stays NOINIT.
        assertEquals(fhtUprt.PRT_INVALID_PARAMETER, prt.fhtPrInit(null, app.handler));
        assertEquals(fhtUprt.PRT_INVALID_PARAMETER, prt.fhtPrInit(context, null));
        assertEquals(fhtUprt.STATUS_NOINIT, prt.fhtPrGetStatus());

        assertEquals(fhtUprt.PRT_SUCCESS, prt.fhtPrInit(context, app.handler));
        assertEquals(fhtUprt.STATUS_CLOSED, prt.fhtPrGetStatus());
        assertEquals(fhtUprt.PRT_SEQUENCE_ERROR, prt.fhtPrInit(context, app.handler));
        assertEquals(fhtUprt.PRT_SEQUENCE_ERROR, prt.fhtPrClose());
        assertEquals(fhtUprt.PRT_SEQUENCE_ERROR, prt.fhtPrPrint(new byte[1], fhtUprt.PRT_DISABLE_COMPLETE));
        assertEquals(fhtUprt.PRT_SEQUENCE_ERROR, prt.fhtPrSense());

        assertEquals(fhtUprt.PRT_SUCCESS, prt.fhtPrTerm());
        assertEquals(fhtUprt.STATUS_NOINIT, prt.fhtPrGetStatus());
        assertEquals(fhtUprt.PRT_SEQUENCE_ERROR, prt.fhtPrTerm());
        // A second init and term show that term released everything the first init took.
        assertEquals(fhtUprt.PRT_SUCCESS, prt.fhtPrInit(context, app.handler));
        assertEquals(fhtUprt.PRT_SUCCESS, prt.fhtPrTerm());
    }
}
