package jp.co.welrirel.printsystem.sharpprintserviceplugin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Properties;

import jp.co.welrirel.printsystem.sharpprintserviceplugin.stubs.PrinterStandIn;

/** Printer stand-ins for the tests: the table of stubs/printer.properties with some rows changed. */
final class TestPrinters {

    private TestPrinters() {
    }

    /** Starts a stand-in; overrides are key, value pairs (a null value drops the row). */
    static PrinterStandIn start(String... overrides) throws IOException {
        Properties props = PrinterStandIn.load(new File("stubs/printer.properties"));
        props.setProperty("output", Files.createTempDirectory("jobs").toString());
        for (int i = 0; i < overrides.length; i += 2) {
            if (overrides[i + 1] == null) {
                props.remove(overrides[i]);
            } else {
                props.setProperty(overrides[i], overrides[i + 1]);
            }
        }
        PrinterStandIn printer = new PrinterStandIn(props);
        printer.start();
        return printer;
    }
}
