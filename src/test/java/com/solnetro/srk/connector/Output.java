package com.solnetro.srk.connector;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** What the code under test prints, to System.out or to System.err, where the test logger writes. */
public final class Output {

    public interface Action {
        void run() throws Exception;
    }

    public static String of(Action action) throws Exception {
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream capture = new PrintStream(printed, true);
        System.setOut(capture);
        System.setErr(capture);
        try {
            action.run();
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return printed.toString();
    }
}
