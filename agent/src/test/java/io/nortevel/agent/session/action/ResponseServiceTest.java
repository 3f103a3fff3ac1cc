package io.nortevel.agent.session.action;

import io.nortevel.agent.util.JvmTime;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The older response service, which keeps its actions by address.
 */
class ResponseServiceTest {

    @Test
    void aBlockedRangeBlocksEachAddressInIt() {
        ResponseService service = new ResponseService(JvmTime.get());
        service.actorForIp("10.0.0.0/24").block("b1", -1);

        assertTrue(service.actorForIp("10.0.0.5").getApplicableAction().isBlocked());
        assertFalse(service.actorForIp("10.0.1.5").getApplicableAction().isBlocked());
    }
}
