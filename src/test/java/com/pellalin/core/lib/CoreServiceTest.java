/*
 * Checks CoreService's two paths. A start without the CALL extra starts the core once, reading the
 * app id from the manifest and attaching the core. Starts and binds with the extra go to the core,
 * whose answers follow whether it still has an app id.
 */
package com.pellalin.core.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.Intent;

import com.pellalin.core.c.AppId;
import com.pellalin.core.common.Core;
import com.pellalin.core.h.CoreCalls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CoreServiceTest {
    @Test
    public void firstStartStartsTheCoreThenCallsWithTheExtraReachIt() throws Exception {
        Intent plain = new Intent(RuntimeEnvironment.getApplication(), CoreService.class);
        Intent forCore = new Intent(plain).putExtra(CoreCalls.EXTRA_CALL, true);
        ServiceController<CoreService> controller = Robolectric.buildService(CoreService.class, plain).create();
        CoreService service = controller.get();

        // The app id is still empty before the first start.
        assertEquals("", AppId.value);
        assertEquals(Service.START_STICKY, service.onStartCommand(plain, 0, 1));
        // A second start made before sdk_initiated is set must not start the core again.
        service.onStartCommand(plain, 0, 2);
        // Polls every 20 ms for up to 5 s, since the core starts away from the test thread. The
        // extra 200 ms gives late log lines time to land.
        for (int waited = 0; !service.sdk_initiated && waited < 5000; waited += 20) {
            Thread.sleep(20);
        }
        Thread.sleep(200);
        assertTrue(service.sdk_initiated);
        // A start while the core is still starting doesn't start it again.
        assertEquals(1, ShadowLog.getLogsForTag("Core").stream().filter(l -> l.msg.startsWith("core started")).count());
        assertEquals("zlcq-sample-app", AppId.value);
        assertSame(Core.getInstance(), CoreService.obj);

        assertEquals(Service.START_STICKY, service.onStartCommand(forCore, 0, 2));
        assertSame(Core.getInstance().asBinder(), service.onBind(forCore));
        // Without the extra, the service does not hand out the core's binder.
        assertNull(service.onBind(plain));

        // Destroy reaches the core, which forgets its app id and so no longer asks to stay sticky.
        controller.destroy();
        // After destroy the core's app id is null, so the core answers not sticky. A plain start
        // is answered by the service itself and stays sticky.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(forCore, 0, 3));
        assertEquals(Service.START_STICKY, service.onStartCommand(plain, 0, 4));
    }
}
