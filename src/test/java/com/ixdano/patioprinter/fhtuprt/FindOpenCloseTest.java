/*
 * Checks finding, opening and closing a printer through the StandInBluetoothAdapter and
 * StandInPrinter objects. Each test inits the library with the AppHost handler in init(), switches
 * on only the printers it needs, makes one call and then runs the main loop until the matching
 * FINISHED message or status arrives. The tests fix how Bluetooth is left: off again after a find,
 * close or term when it was off before, but still on when the app had turned it on itself. They
 * also pin the busy and sequence rules for close and open.
 */
package com.ixdano.patioprinter.fhtuprt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.os.Message;

import com.ixdano.patioprinter.fhtuprt.stubs.StandInPrinter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FindOpenCloseTest {
    private final AppHost app = new AppHost();
    private final fhtUprt prt = new fhtUprt();
    /**
     * Robolectric's default adapter; isEnabled() shows whether the library has left Bluetooth on
     * or off.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Neither printer is on until a test calls switchOn, so a test that never does sees no device
     * in range.
     */
    private final StandInPrinter first = new StandInPrinter("00:11:22:33:44:55", "PATIO-1");
    private final StandInPrinter second = new StandInPrinter("00:11:22:33:44:66", "PATIO-2");

    @Before
    public void init() {
        assertEquals(fhtUprt.PRT_SUCCESS, prt.fhtPrInit(RuntimeEnvironment.getApplication(), app.handler));
    }

    /**
     * Switches both printers off so the next test starts with no device in range.
     */
    @After
    public void switchOff() {
        first.switchOff();
        second.switchOff();
    }

    @Test
    public void findListsEachPrinterOnceWithBluetoothOnOnlyDuringTheFind() {
        first.switchOn();
        second.switchOn();
        // Bluetooth starts off, so this find has to turn it on itself and off again afterwards.
        assertFalse(adapter.isEnabled());

        assertEquals(fhtUprt.PRT_SUCCESS, prt.fhtPrFind());
        Message msg = app.await(fhtUprt.FHTPRFIND_FINISHED);

        assertEquals(fhtUprt.PRT_SUCCESS, msg.arg1);
        // The adapter broadcasts each printer twice during discovery, so a count of 2 rather than
        // 4 shows that repeated devices are listed once, in the order first seen.
        assertEquals(2, msg.arg2);
        fhtUprt.BTHPRTINFO[] info = (fhtUprt.BTHPRTINFO[]) msg.obj;
        assertEquals(2, info.length);
        assertEquals(first.address, info[0].szBtAddr);
        assertEquals(first.name, info[0].szBtName);
        assertEquals(second.address, info[1].szBtAddr);
        assertEquals(second.name, info[1].szBtName);
        assertFalse(adapter.isEnabled());
        assertEquals(fhtUprt.STATUS_CLOSED, prt.fhtPrGetStatus());
    }

    @Test
    public void findWithNoPrinterOnGivesCountZero() {
        // Here the app turns Bluetooth on itself, and no printer is in range.
        adapter.enable();

        assertEquals(fhtUprt.PRT_SUCCESS, prt.fhtPrFind());
        Message msg = app.await(fhtUprt.FHTPRFIND_FINISHED);

        assertEquals(fhtUprt.PRT_SUCCESS, msg.arg1);
        assertEquals(0, msg.arg2);
        // Even with a count of 0, obj still holds a first entry rather than an empty array.
        assertEquals("", ((fhtUprt.BTHPRTINFO[]) msg.obj)[0].szBtAddr);
        // Bluetooth was on before the find, so the library leaves it on.
        assertTrue(adapter.isEnabled());
    }

    @Test
    public void closeDuringFindIsBusyAndSilencesTheFind() {
        assertEquals(fhtUprt.PRT_SUCCESS, prt.fhtPrFind());
        // Close is refused while the find runs, but the find is expected to end without reaching
        // the handler.
        assertEquals(fhtUprt.PRT_BUSY_ERROR, prt.fhtPrClose());

        app.loopUntil(() -> prt.fhtPrGetStatus() == fhtUprt.STATUS_CLOSED);
        // Not even FHTPRFIND_FINISHED arrived: the find stopped silently and the status went back
        // to CLOSED.
        assertTrue(app.messages.isEmpty());
    }

    @Test
    public void termDuringFindEndsInNoInitSoInitWorksAgain() {
        assertEquals(fhtUprt.PRT_SUCCESS, prt.fhtPrFind());
        // term runs the main loop until STATUS_NOINIT, so the find has wound down and turned
        // Bluetooth off before init is tried again.
        app.term(prt);
        assertFalse(adapter.isEnabled());
        assertEquals(fhtUprt.PRT_SUCCESS, prt.fhtPrInit(RuntimeEnvironment.getApplication(), app.handler));
    }

    @Test
    public void openThenCloseTurnsBluetoothBackOff() {
        first.switchOn();

        assertEquals(fhtUprt.PRT_SUCCESS, prt.fhtPrOpen(first.address));
        Message msg = app.await(fhtUprt.FHTPROPEN_FINISHED);
        assertEquals(fhtUprt.PRT_SUCCESS, msg.arg1);
        assertEquals(fhtUprt.STATUS_OPENED, prt.fhtPrGetStatus());
        assertTrue(adapter.isEnabled());
        // A second open on an open link is a sequence error and does not disturb the open link.
        assertEquals(fhtUprt.PRT_SEQUENCE_ERROR, prt.fhtPrOpen(first.address));

        assertEquals(fhtUprt.PRT_SUCCESS, prt.fhtPrClose());
        assertEquals(fhtUprt.PRT_SUCCESS, app.await(fhtUprt.FHTPRCLOSE_FINISHED).arg1);
        assertEquals(fhtUprt.STATUS_CLOSED, prt.fhtPrGetStatus());
        assertFalse(adapter.isEnabled());
    }

    @Test
    public void closeDuringAPrintStopsItAndTheNextOpenSucceeds() {
        first.switchOn();
        assertEquals(fhtUprt.PRT_SUCCESS, prt.fhtPrOpen(first.address));
        assertEquals(fhtUprt.PRT_SUCCESS, app.await(fhtUprt.FHTPROPEN_FINISHED).arg1);

        // 153000 bytes is 600 blocks of 255, long enough that the close lands in the middle of the
        // print, after its first progress message.
        byte[] data = AppHost.data(153000);
        assertEquals(fhtUprt.PRT_SUCCESS, prt.fhtPrPrint(data, fhtUprt.PRT_DISABLE_COMPLETE));
        app.await(fhtUprt.FHTPRPRINT_PROGRESS);
        assertEquals(fhtUprt.PRT_SUCCESS, prt.fhtPrClose());
        assertEquals(fhtUprt.PRT_SUCCESS, app.await(fhtUprt.FHTPRCLOSE_FINISHED).arg1);
        assertEquals(fhtUprt.STATUS_CLOSED, prt.fhtPrGetStatus());
        // Fewer bytes than were sent reached the printer, so the close cut the print short.
        assertTrue(first.printed().length < data.length);

        // Opening again at once shows that the interrupted close released the link.
        assertEquals(fhtUprt.PRT_SUCCESS, prt.fhtPrOpen(first.address));
        assertEquals(fhtUprt.PRT_SUCCESS, app.await(fhtUprt.FHTPROPEN_FINISHED).arg1);
    }

    @Test
    public void openRejectsABadAddressAndFailsWhereNoPrinterIs() {
        assertEquals(fhtUprt.PRT_INVALID_PARAMETER, prt.fhtPrOpen(null));
        // An address one hex digit short (16 characters instead of 17) is rejected before any
        // connect is tried.
        assertEquals(fhtUprt.PRT_INVALID_PARAMETER, prt.fhtPrOpen("00:11:22:33:44:5"));

        // first was never switched on; the call is still accepted, and the failure comes only in
        // the message.
        assertEquals(fhtUprt.PRT_SUCCESS, prt.fhtPrOpen(first.address));
        // The StandInBluetoothSocket's connect throws IOException when no printer is on at the
        // address, and that surfaces as PRT_CONNECTION_ERROR.
        assertEquals(fhtUprt.PRT_CONNECTION_ERROR, app.await(fhtUprt.FHTPROPEN_FINISHED).arg1);
        assertEquals(fhtUprt.STATUS_CLOSED, prt.fhtPrGetStatus());
        assertFalse(adapter.isEnabled());
    }

    @Test
    public void termWhileOpenEndsInNoInitWithoutAMessage() {
        first.switchOn();
        assertEquals(fhtUprt.PRT_SUCCESS, prt.fhtPrOpen(first.address));
        assertEquals(fhtUprt.PRT_SUCCESS, app.await(fhtUprt.FHTPROPEN_FINISHED).arg1);

        app.term(prt);
        // Term on an open link closes it without sending FHTPRCLOSE_FINISHED and turns Bluetooth
        // off.
        assertTrue(app.messages.isEmpty());
        assertFalse(adapter.isEnabled());
    }
}
