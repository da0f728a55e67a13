package com.talnerex;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

/**
 * The start: boots the app on the phone and plays the JavaScript side, one call a line from
 * standard input (see README); prints what comes back. Not a test: JUnit only hosts Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  public static void main(String[] args) {
    // Robolectric's own messages go to standard error, so standard output holds only the app's.
    System.setOut(System.err);
    Result result = new JUnitCore().run(Start.class);
    result.getFailures().forEach(failure -> failure.getException().printStackTrace());
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void run() throws Exception {
    PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true);
    Phone phone = Phone.boot();
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    for (String line; (line = in.readLine()) != null; ) {
      phone.run(line).forEach(out::println);
    }
    phone.finish();
  }
}
