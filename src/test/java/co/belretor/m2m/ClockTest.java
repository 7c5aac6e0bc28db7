package co.belretor.m2m;

import co.belretor.m2m.ble.ClockService;
import co.belretor.m2m.utils.Utils;

import org.junit.Test;

import java.util.concurrent.Executors;

import static co.belretor.m2m.TestSupport.app;
import static co.belretor.m2m.TestSupport.waitFor;
import static org.junit.Assert.assertTrue;

/** The local clock: the server's time taken at start, then counted on each second. */
public class ClockTest extends BackgroundSupport {

    /** ClockService (started by MyApplication) and the old stack's Utils.getTimeFromServer give the server's time. */
    @Test
    public void clockTakesTheServersTimeAndCountsOn() throws Exception {
        ClockService clock = ClockService.shareInstance(app());
        waitFor(clock::isTimeValid);
        // the old stack asks off the main thread, as FioTBluetoothManager.setTime runs
        long server = Long.parseLong(Executors.newSingleThreadExecutor().submit(Utils::getTimeFromServer).get());
        long start = clock.getCurrent_time();
        assertTrue(start + " vs " + server, Math.abs(server - start) <= 2);
        Thread.sleep(200);
        waitFor(() -> clock.getCurrent_time() >= start + 2);
        Thread.sleep(1000);
        assertTrue(clock.getCurrent_time() <= start + 5);
    }
}
