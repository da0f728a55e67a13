package com.talnerex;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Tests that run the app as the start does: booted on the phone, called line by line. */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneTest {
  protected Phone phone;

  @Before
  public void bootPhone() {
    phone = Phone.boot();
  }

  @After
  public void finishPhone() {
    phone.finish();
  }

  protected List<String> run(String line) {
    return phone.run(line);
  }

  /** Runs the line and checks all that it printed. */
  protected void assertRun(String line, String... printed) {
    assertEquals(List.of(printed), phone.run(line));
  }
}
