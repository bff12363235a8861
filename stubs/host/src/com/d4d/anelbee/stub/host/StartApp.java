// Host stand-in for a manual start: plays the Android device. Starts the backend stand-in, opens
// the app's launcher activity under Robolectric (LaunchScreen) and saves a picture of the screen.
// Run: mvn -B test-compile exec:exec@start
package com.d4d.anelbee.stub.host;

import com.d4d.anelbee.stub.backend.BackendServer;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import java.nio.file.Paths;

public final class StartApp {

    public static void main(String[] args) throws Exception {
        AndroidHttps.install();
        BackendServer server = BackendServer.start(3000, Paths.get("stubs/backend/seed.json"),
                Paths.get("target/beesync.jks"), "changeit".toCharArray());
        System.out.println("Backend stand-in on https://api.beesync.example:3000");
        Result result = new JUnitCore().run(LaunchScreen.class);
        for (Failure f : result.getFailures())
            System.out.println(f.getTrace());
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
