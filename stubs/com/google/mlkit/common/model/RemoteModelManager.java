// Stand-in for ML Kit's model manager (the ML Kit translation library is not served). It keeps
// the models that the stand-in translators marked as downloaded, per model class.
package com.google.mlkit.common.model;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class RemoteModelManager {
    private static final RemoteModelManager instance = new RemoteModelManager();
    private final Map<Class<?>, Set<Object>> downloaded = new HashMap<>();

    public static RemoteModelManager getInstance() {
        return instance;
    }

    /** Called by the stand-in translator once a model is available. */
    public synchronized void markDownloaded(Object model) {
        Set<Object> models = downloaded.get(model.getClass());
        if (models == null) {
            models = new LinkedHashSet<>();
            downloaded.put(model.getClass(), models);
        }
        models.add(model);
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> Task<Set<T>> getDownloadedModels(Class<T> modelClass) {
        Set<T> models = new LinkedHashSet<>();
        Set<Object> known = downloaded.get(modelClass);
        if (known != null) {
            for (Object model : known) models.add((T) model);
        }
        return Tasks.forResult(models);
    }
}
