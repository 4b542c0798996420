/*
 * Plain data holder pairing a name with a score and an upper limit, read and written through
 * getters and setters.
 */
package com.lanrotro.zxnews.Bean;

public class ScoreEntity {
    String name;
    double score;

    /**
     * No check ties score to topLimit; both setters accept any double.
     */
    double topLimit;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getTopLimit() {
        return topLimit;
    }

    public void setTopLimit(double topLimit) {
        this.topLimit = topLimit;
    }

    public double getScore() {
        return score;
    }

    public void setScore(double score) {
        this.score = score;
    }
}
