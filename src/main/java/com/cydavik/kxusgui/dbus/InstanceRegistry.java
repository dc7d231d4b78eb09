/*
 * Keeps one lazily built instance per service class, or several per class addressed by index, and
 * hands them out through typed getters. getOrCreate finds or makes the list for the requested
 * class, returns an existing entry, or builds a new one by reflection and stores it at its index.
 * releaseAll disconnects everything and forgets it. Every method that touches the shared static
 * map is synchronized.
 */
package com.cydavik.kxusgui.dbus;

import com.cydavik.kxusgui.service.Disposable;
import com.cydavik.kxusgui.service.KvmService;
import com.cydavik.kxusgui.service.UserStationService;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class InstanceRegistry {

    /**
     * Each list is indexed by instance index; a null entry is a slot that was padded but not
     * filled yet, or whose construction failed.
     */
    private static HashMap<Class<? extends Disposable>, List<Disposable>> instances = new HashMap<>();

    /**
     * Every stored instance is disconnected before the map is cleared; null slots are skipped.
     * After this call, getOrCreate builds new instances.
     */
    public static synchronized void releaseAll() {
        for (List<Disposable> classInstances : instances.values()) {
            for (Disposable instance : classInstances) {
                if (instance != null) {
                    instance.disconnect();
                }
            }
        }
        instances.clear();
    }

    // get the index-th instance of a type
    private static synchronized <CT extends Disposable> CT getOrCreate(Class<CT> clz, Integer idx) {
        @SuppressWarnings("unchecked")
        List<CT> classInstances = null;

        // A null idx means the default instance: it lives in slot 0 and is built with the no-arg
        // constructor, so getKvmClient and getKvmClientAt(0) share one slot and both return
        // whichever instance was made first.
        int index = idx == null ? 0 : idx.intValue();

        if (instances.containsKey(clz)) {
            classInstances = (List<CT>) instances.get(clz);
        }
        else {
            classInstances = new ArrayList<CT>();
            instances.put(clz, (List) classInstances);
        }

        if (classInstances.size() > index && classInstances.get(index) != null) {
            return classInstances.get(index);
        }
        // add enough nulls in the list, and then add an item
        for (int i = classInstances.size(); i < index; ++i) {
            classInstances.add(null);
        }

        try {
            if (idx == null) {
                CT instance = clz.newInstance();
                storeAt(classInstances, index, instance);
                return instance;
            } else {
                Constructor<CT> constructor = clz.getConstructor(int.class);
                CT instance = constructor.newInstance(idx.intValue());
                storeAt(classInstances, index, instance);
                return instance;
            }
        } catch (ReflectiveOperationException | SecurityException | IllegalArgumentException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    // fill an empty slot in place, otherwise append
    private static <CT> void storeAt(List<CT> classInstances, int index, CT instance) {
        // After padding, size is at least index. For example, size 1 and index 3 pads slots 1 and
        // 2, so size becomes 3 and the append lands at index 3. A slot that was padded earlier is
        // overwritten in place.
        if (classInstances.size() > index) {
            classInstances.set(index, instance);
        } else {
            classInstances.add(instance);
        }
    }

    private static synchronized <CT extends Disposable> CT getInstance(Class<CT> clz) {
        return getOrCreate(clz, null);
    }

    public static UserStationService getConfigService() {
        return getInstance(ConfigClient.class);
    }

    public static KvmService getRegistryService() {
        return getInstance(KvmClientRegistryClient.class);
    }

    public static KvmClientBridge getKvmClient() {
        return getInstance(KvmClientBridge.class);
    }

    public static KvmClientBridge getKvmClientAt(int index) {
        return getOrCreate(KvmClientBridge.class, index);
    }

}
