// Stands in for the Unity engine's player lifecycle listener: the two events the host activity handles.
package com.unity3d.player;

public interface IUnityPlayerLifecycleEvents {
    void onUnityPlayerUnloaded();

    void onUnityPlayerQuitted();
}
