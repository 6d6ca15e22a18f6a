// Stand-in for the host's thread-local delegate executor factory. There is no host thread-local
// context to carry here, so the tasks run on the delegate itself.
package stubs.host;

import com.atlassian.sal.api.executor.ThreadLocalDelegateExecutorFactory;

import java.util.concurrent.ExecutorService;

public class StandInExecutorFactory implements ThreadLocalDelegateExecutorFactory {
    @Override
    public ExecutorService createExecutorService(ExecutorService delegate) {
        return delegate;
    }
}
