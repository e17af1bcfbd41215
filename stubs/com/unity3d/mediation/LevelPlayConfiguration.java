// Stand-in for Unity LevelPlay's com.unity3d.mediation.LevelPlayConfiguration: handed to the init
// listener; no member is read.
package com.unity3d.mediation;

public class LevelPlayConfiguration {
}
