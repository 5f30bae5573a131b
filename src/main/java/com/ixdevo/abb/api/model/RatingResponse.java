package com.ixdevo.abb.api.model;

/**
 * The backend's rating settings: whether to ask, and what to say.
 */
public class RatingResponse {

    public Rating rating = new Rating();

    public static class Rating {
        public boolean enabled;
        public String firstMessage;
        public String repeatMessage;
        public String oneStarMessage;
        public String twoStarMessage;
        public String threeStarMessage;
        public String fourStarMessage;
        public String fiveStarMessage;
    }
}
