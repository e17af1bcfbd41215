// Stand-in for Unity LevelPlay's com.unity3d.mediation.LevelPlayInitError: why initialization failed.
package com.unity3d.mediation;

public class LevelPlayInitError {
    private final String errorMessage;

    public LevelPlayInitError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() { return errorMessage; }
}
