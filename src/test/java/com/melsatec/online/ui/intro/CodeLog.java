package com.melsatec.online.ui.intro;

import com.melsatec.online.StandIn;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test helper: reads the verification codes the stand-in "sends" by printing them to its log,
 * as a user reads an SMS or an e-mail.
 */
final class CodeLog {
    private final PrintStream original = System.out;
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();

    CodeLog() {
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                original.write(b);
                log.write(b);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                original.write(b, off, len);
                log.write(b, off, len);
            }
        }, true));
    }

    /** waits for the next code sent to account and returns it */
    String next(String account) {
        Pattern p = Pattern.compile("to " + Pattern.quote(account) + ": code (\\d{6})");
        final String[] code = new String[1];
        StandIn.waitFor(() -> {
            Matcher m = p.matcher(log.toString());
            if (m.find()) {
                code[0] = m.group(1);
                log.reset();
            }
            return code[0] != null;
        });
        return code[0];
    }

    /** another code of six digits */
    static String wrong(String code) {
        return String.format("%06d", (Integer.parseInt(code) + 1) % 1000000);
    }

    void close() {
        System.setOut(original);
    }
}
