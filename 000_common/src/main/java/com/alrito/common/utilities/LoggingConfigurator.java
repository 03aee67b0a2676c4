/*
 * Replaces any earlier java.util.logging setup with one console handler on the root logger, at
 * FINE when debugging and INFO otherwise.
 */
package com.alrito.common.utilities;

import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public class LoggingConfigurator {

    public static void configureUsingCode(boolean debug) {
        // Reset drops the handlers already installed, so calling this twice does not print each
        // record twice.
        LogManager.getLogManager().reset();
        Level level = debug ? Level.FINE : Level.INFO;
        Handler handler = new ConsoleHandler();
        // ConsoleHandler starts at INFO, so without this line FINE records passed by the root
        // logger would still be dropped.
        handler.setLevel(level);
        Logger root = Logger.getLogger("");
        root.setLevel(level);
        root.addHandler(handler);
    }
}
