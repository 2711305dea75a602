package com.garvevik.war;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that are unique within the process, for notifications and PendingIntent request
 * codes.
 */
final class NotificationIds {

    private static final AtomicInteger NEXT = new AtomicInteger(1000);

    private NotificationIds() {
    }

    static int nextId() {
        return NEXT.getAndIncrement();
    }
}
