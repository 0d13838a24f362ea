package tech.quavonex.core.h2tmp;

import org.junit.jupiter.api.Test;
import tech.quavonex.core.TestNetwork;

class SmokeH2Test {
    @Test
    void smoke() throws Exception {
        try (TestNetwork n = TestNetwork.start()) {
            var a = n.join("Staffy", "*");
            var b = n.join("Target");
            n.run(a, "shottycore status");
            Thread.sleep(500);
            System.out.println("RECV " + a.received());
            n.consoleLines().forEach(l -> System.out.println("CON " + l));
        }
    }
}
