package com.pelnenix.bearing.client.startup;

import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @Test
    public void firstStartUnpacksTheBundledEvent() {
        AppHost host = new AppHost();
        host.launch();
        Event event = SyncObject.findFirstByOid(Event.class, "evt0001");
        assertNotNull(event);
        assertTrue(event.isDownloaded());
    }
}
