// Host stand-in for the device's "mount" service (StorageManagerService, IStorageManager), which
// StorageManager.getVolumes and registerListener call: it keeps the device's storage volumes and
// tells the registered listeners when one changes state, as the device does on vold's events.
// Only getVolumes, registerListener and unregisterListener are served; other calls get default values.
package com.velrolia.midtest.host;

import android.os.RemoteException;
import android.os.storage.IStorageEventListener;
import android.os.storage.IStorageManager;
import android.os.storage.VolumeInfo;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.shadows.ShadowServiceManager;

public class StorageService implements InvocationHandler {
    private final List<VolumeInfo> volumes = new ArrayList<>();
    private final List<IStorageEventListener> listeners = new ArrayList<>();

    /** Registers a new service under "mount", as the device's boot does, and returns it. */
    public static StorageService register() {
        StorageService service = new StorageService();
        IStorageManager manager = (IStorageManager) Proxy.newProxyInstance(
                IStorageManager.class.getClassLoader(), new Class<?>[] {IStorageManager.class}, service);
        ShadowServiceManager.addBinderService("mount", IStorageManager.class, manager);
        return service;
    }

    /** Keeps vol (added if new) in state and tells each listener of the change. */
    public void setVolumeState(VolumeInfo vol, int state) throws RemoteException {
        List<IStorageEventListener> targets;
        int oldState;
        synchronized (this) {
            oldState = vol.state;
            vol.state = state;
            if (!volumes.contains(vol)) {
                volumes.add(vol);
            }
            targets = new ArrayList<>(listeners);
        }
        for (IStorageEventListener listener : targets) {
            listener.onVolumeStateChanged(new VolumeInfo(vol), oldState, state);
        }
    }

    @Override
    public synchronized Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (method.getDeclaringClass() == Object.class) {
            return method.invoke(this, args);
        }
        switch (method.getName()) {
            case "getVolumes":
                VolumeInfo[] copies = new VolumeInfo[volumes.size()];
                for (int i = 0; i < copies.length; i++) {
                    copies[i] = new VolumeInfo(volumes.get(i));
                }
                return copies;
            case "registerListener":
                listeners.add((IStorageEventListener) args[0]);
                return null;
            case "unregisterListener":
                listeners.remove(args[0]);
                return null;
            default:
                Class<?> type = method.getReturnType();
                if (type == boolean.class) {
                    return false;
                } else if (type == void.class || !type.isPrimitive()) {
                    return null;
                } else if (type == long.class) {
                    return 0L;
                }
                return 0;
        }
    }
}
