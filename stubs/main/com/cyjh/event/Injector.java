package com.cyjh.event;

/** Stand-in for the host's screen messages: prints the text it would show. */
public class Injector {

    public static void ShowMessage(String msg, int time, int x, int y) {
        System.out.println(msg);
    }
}
