package com.rensario.imajournalist;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import server.ApiServer;

/** Starts the server stand-in before any test runs, so that ServiceCreator always reads its address. */
public class ServerListener extends RunListener {
    @Override
    public void testRunStarted(Description description) {
        ApiServer.start();
    }
}
