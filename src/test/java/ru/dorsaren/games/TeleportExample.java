package ru.dorsaren.games;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs TeleportPlugin in its host on a calls file (-Dcalls=FILE, by default the sample
 * beside this class) and prints each reply. A line is an action and its JSON arguments array;
 * "wait N" lets N seconds pass with the service ticking; blank and # lines are skipped.
 */
@RunWith(RobolectricTestRunner.class)
public class TeleportExample {
    @Test
    public void run() throws Exception {
        String calls = System.getProperty("calls", "src/test/resources/calls.txt");
        TeleportHost host = new TeleportHost();
        int printed = 0;
        for (String line : Files.readAllLines(Paths.get(calls))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] parts = line.split("\\s+", 2);
            if (parts[0].equals("wait")) {
                host.waitSeconds(Integer.parseInt(parts[1]));
            } else {
                host.call(parts[0], parts.length > 1 ? parts[1] : "[]");
            }
            for (; printed < host.replies.size(); printed++) System.out.println(host.replies.get(printed));
        }
        host.close();
    }
}
