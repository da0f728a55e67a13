package com.talnerex.rtk;

import static org.junit.Assert.assertEquals;

import com.talnerex.Phone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RNRtkEqModuleTest {
  private static final String FLAT = "{\"gains\":[0,0,0,0,0,0,0,0,0,0],"
      + "\"freq\":[32,64,125,250,500,1000,2000,4000,8000,16000],"
      + "\"q\":[0.7,0.7,0.7,0.7,0.7,0.7,0.7,0.7,0.7,0.7],\"bandNum\":10,\"globalGain\":0}";

  private Phone phone;

  @Before
  public void setUp() {
    phone = Phone.boot();
    assertRuns("RtkEqModule.init", "callback []");
  }

  @After
  public void tearDown() {
    phone.finish();
  }

  private void assertRuns(String line, String... out) {
    assertEquals(line, Arrays.asList(out), phone.run(line));
  }

  @Test
  public void initCallsBackAndDisposeDropsWhatWaits() {
    assertRuns("RtkEqModule.init", "callback []");
    // The headset keeps no EQ at index 9, so that request waits.
    assertRuns("RtkEqModule.getEqParams 9");
    assertRuns("RtkEqModule.dispose");
    assertRuns("RtkEqModule.removeCommandQueueIfTimeoutAndroid -1");
  }

  @Test
  public void eqStateIsReadAndSwitched() {
    assertRuns("RtkEqModule.getEqState", "resolve 0");
    assertRuns("RtkEqModule.setEqState 1", "resolve 1");
    assertRuns("RtkEqModule.getEqState", "resolve 1");
    assertRuns("RtkEqModule.setEqState 0", "resolve 0");
  }

  @Test
  public void eqBankIsChangedByItsLowByteAndRead() {
    assertRuns("RtkEqModule.getEqBank", "resolve 0");
    assertRuns("RtkEqModule.setEqBank 259", "resolve null");
    assertRuns("RtkEqModule.getEqBank", "resolve 3");
  }

  @Test
  public void eqParamsAreRead() {
    assertRuns("RtkEqModule.getEqParams 2", "resolve " + FLAT);
  }

  @Test
  public void eqParamsAndOneParamAreStored() {
    assertRuns("RtkEqModule.getEqParams 1", "resolve " + FLAT);
    assertRuns("RtkEqModule.setEqParams 1 {\"gains\":[3,-2],\"freq\":[100,1000],\"bandNum\":2,\"globalGain\":-1.5}",
        "resolve null");
    assertRuns("RtkEqModule.setEqParam 1 1 4.5 2000 1.2", "resolve null");
    assertRuns("RtkEqModule.getEqParams 1", "resolve {\"gains\":[3,4.5],\"freq\":[100,2000],"
        + "\"q\":[0.7,1.2,0.7,0.7,0.7,0.7,0.7,0.7,0.7,0.7],\"bandNum\":2,\"globalGain\":-1.5}");
    assertRuns("RtkEqModule.getEqParams 0", "resolve " + FLAT);
  }

  @Test
  public void timedOutCommandsAreRejected() {
    assertRuns("RtkEqModule.getEqParams 9");
    // The answer to this one comes 20 ms later on the phone's clock.
    assertRuns("RtkEqModule.getEqState", "resolve 0");
    assertRuns("RtkEqModule.removeCommandQueueIfTimeoutAndroid 1000");
    assertRuns("RtkEqModule.removeCommandQueueIfTimeoutAndroid 10", "reject Command timed out");
    assertRuns("RtkEqModule.removeCommandQueueIfTimeoutAndroid -1");
  }

  @Test
  public void badRequestsAreRejected() {
    assertRuns("RtkEqModule.setEqParams 1 {\"gains\":[1],\"freq\":[1],\"bandNum\":1}",
        "reject setEqParams: invalid state");
    assertRuns("RtkEqModule.setEqParam 1 0 1 100 1", "reject setEqParams: invalid state");
    phone.run("RtkEqModule.getEqParams 1");
    assertRuns("RtkEqModule.setEqParams 1 {\"gains\":[1,\"a\"],\"freq\":[1,2],\"bandNum\":2}",
        "reject setEqParams: invalid arguments");
    assertRuns("RtkEqModule.setEqParam 1 10 1 100 1", "reject setEqGain: invalid arguments");
    // More bands than gains: no EQ can be worked out of it.
    assertRuns("RtkEqModule.setEqParams 1 {\"gains\":[1],\"freq\":[100,200],\"bandNum\":2}",
        "reject invalid parameter");
    assertRuns("RtkEqModule.setEqBank 5", "reject Failed to setEqBank");
    phone.run("#bt off");
    assertRuns("RtkEqModule.getEqState", "reject not connected");
    assertRuns("RtkEqModule.removeCommandQueueIfTimeoutAndroid -1");
  }
}
