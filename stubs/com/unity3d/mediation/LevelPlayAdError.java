// Stand-in for Unity LevelPlay's com.unity3d.mediation.LevelPlayAdError: a load or display failure.
package com.unity3d.mediation;

public class LevelPlayAdError {
    private final String errorMessage;

    public LevelPlayAdError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() { return errorMessage; }
}
