// Stand-in for the Unity engine's interface of the same name: the engine is not part of this project.
package com.unity3d.player;

/** Callbacks by which the player tells its host that it was unloaded or has quit. */
public interface IUnityPlayerLifecycleEvents {
    void onUnityPlayerUnloaded();

    void onUnityPlayerQuitted();
}
