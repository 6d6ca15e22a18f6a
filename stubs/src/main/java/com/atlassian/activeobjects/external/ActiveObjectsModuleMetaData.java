// Stand-in for the host's API (no registry serves it): only the members this project calls.
package com.atlassian.activeobjects.external;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public interface ActiveObjectsModuleMetaData {

    boolean isInitialized();

    boolean isDataSourcePresent();

    void awaitInitialization(long timeout, TimeUnit unit)
            throws ExecutionException, InterruptedException, TimeoutException;
}
