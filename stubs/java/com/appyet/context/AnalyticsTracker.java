package com.appyet.context;

import java.util.ArrayList;
import java.util.List;

import app.core.util.ErrorLogger;

/**
 * Stand-in for the analytics service (not available here): records each tracked view and screen
 * in order, instead of sending it.
 */
public class AnalyticsTracker {
    public final List<String> events = new ArrayList<>();

    public synchronized void trackView(String view) {
        events.add(view);
        ErrorLogger.debug("view: " + view);
    }

    public synchronized void setScreen(Enum<?> screen) {
        events.add(screen.name());
        ErrorLogger.debug("screen: " + screen.name());
    }
}
