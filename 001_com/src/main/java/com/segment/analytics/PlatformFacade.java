package com.segment.analytics;

import java.util.concurrent.ThreadFactory;

/** A simple static facade for {@link com.segment.analytics.Platform} */
public class PlatformFacade {

    /**
     * A single Platform is created when the class loads and is shared by every call.
     */
    private static Platform PLATFORM = new Platform();

    public static ThreadFactory defaultThreadFactory() {
        return PLATFORM.defaultThreadFactory();
    }
}
