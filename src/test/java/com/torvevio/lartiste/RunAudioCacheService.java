/*
 * Drives AudioCacheService from the command line: each semicolon-separated call in the calls
 * property becomes either an intent sent through ServiceHost or a direct method call on the bound
 * service. After each recognised call the run waits for the host to settle, then prints the
 * broadcasts that arrived since the last print. Destroying the service at the end can add more
 * broadcasts, which are printed last.
 */
package com.torvevio.lartiste;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs AudioCacheService with Android's part played by ServiceHost, making the calls
 * given in -Dcalls="download URI; status URI; cancel URI; delete URI; save NAME; load NAME;
 * switch NAME", and prints each AudioCache broadcast that comes.
 *
 * mvn -q test -Dtest=RunAudioCacheService -Dcalls="download http://127.0.0.1:8000/a.mp3; status http://127.0.0.1:8000/a.mp3"
 */
@RunWith(RobolectricTestRunner.class)
public class RunAudioCacheService {

    private ServiceHost host;
    /**
     * Index of the first broadcast not yet printed; print advances it so that each broadcast is
     * printed once.
     */
    private int printed;

    @Test
    public void run() {
        host = new ServiceHost();
        AudioCacheService service = host.bind().getService();
        for (String call : System.getProperty("calls", "").split(";")) {
            // A limit of 2 keeps the whole rest of the call as the argument, so "save my file"
            // gives the name "my file".
            String[] words = call.trim().split("\\s+", 2);
            String argument = words.length > 1 ? words[1] : "";
            switch (words[0]) {
                case "download":
                case "delete":
                    host.send(words[0].toUpperCase(), "FROM_URI", argument);
                    break;
                case "save":
                case "load":
                    host.send(words[0].toUpperCase() + "_CACHE", "FILENAME", argument);
                    break;
                case "cancel":
                    service.cancelDownload(argument);
                    break;
                case "switch":
                    service.requestLoad(argument);
                    break;
                case "status":
                    System.out.println("item " + argument + " " + ServiceHost.describe(service.getItem(argument)));
                    break;
                // A blank call, such as after a trailing semicolon or with the property unset,
                // skips the wait and the print.
                case "":
                    continue;
                default:
                    System.out.println("unknown call: " + call.trim());
                    continue;
            }
            host.settle(5000);
            print();
        }
        host.destroy();
        print();
    }

    private void print() {
        for (; printed < host.broadcasts.size(); printed++) {
            Intent intent = host.broadcasts.get(printed);
            // Strips the AudioCache broadcast prefix from the action and cuts each extra key after
            // its last dot, giving lines such as SAVED FILENAME=mine.
            StringBuilder line = new StringBuilder(intent.getAction().substring(ServiceHost.AUDIO_CACHE.length()));
            for (String key : intent.getExtras().keySet()) {
                line.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=')
                        .append(intent.getExtras().get(key));
            }
            System.out.println(line);
        }
    }
}
