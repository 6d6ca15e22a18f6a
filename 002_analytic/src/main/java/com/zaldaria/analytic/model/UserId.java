package com.zaldaria.analytic.model;

import com.zaldaria.analytic.event.customisation.UserRetrievalStrategy;

/**
 * Class used to capture the details behind identifying the current user.  Initially
 * this is used to capture a user id for Segment Analytics.
 *
 */
public class UserId
{

    private String userId;
    private UserRetrievalStrategy retrievalStrategy;

    private UserId(String userId) {
        this.userId = userId;
    }

    private UserId(UserRetrievalStrategy retrievalStrategy) {
        this.retrievalStrategy = retrievalStrategy;
    }

    public static UserId createWithUserId(String userId) {
        return new UserId(userId);
    }

    public static UserId createWithUserRetrievalStrategy(UserRetrievalStrategy strategy) {
        return new UserId(strategy);
    }

    /**
     * Resolved lazily and cached. A null from the strategy is asked for again on the next call. An
     * instance from createWithUserId(null) has no strategy, so this throws NullPointerException.
     */
    public String getUserId() {
        if (userId == null) {
            userId = retrievalStrategy.getUserId();
        }
        return userId;
    }
}
