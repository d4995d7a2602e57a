package com.ixdano.patioprinter.fhtuprt;

import com.ixdano.patioprinter.fhtuprt.stubs.StandInPrinter;

import org.junit.After;
import org.junit.Before;

/** For tests of the calls that run over an open link: the app has opened a stand-in printer. */
abstract class OpenedPrinter {
    final AppHost app = new AppHost();
    final StandInPrinter printer = new StandInPrinter("00:11:22:33:44:55", "PATIO-1");
    fhtUprt prt;

    @Before
    public void open() {
        printer.switchOn();
        prt = app.open(printer);
    }

    @After
    public void close() {
        app.term(prt);
        printer.switchOff();
    }
}
