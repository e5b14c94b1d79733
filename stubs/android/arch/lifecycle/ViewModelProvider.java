// Stand-in for android.arch.lifecycle:viewmodel 1.1.1 (not served): gets a store's ViewModel of a
// class, creating it with the factory the first time.
package android.arch.lifecycle;

public class ViewModelProvider {
    public interface Factory {
        <T extends ViewModel> T create(Class<T> modelClass);
    }

    private final ViewModelStore store;
    private final Factory factory;

    public ViewModelProvider(ViewModelStore store, Factory factory) {
        this.store = store;
        this.factory = factory;
    }

    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T get(Class<T> modelClass) {
        // Unlike the library, this keys by getName and accepts anonymous classes.
        String key = ViewModelProvider.class.getName() + ".DefaultKey:" + modelClass.getName();
        ViewModel viewModel = store.get(key);
        if (!modelClass.isInstance(viewModel)) {
            viewModel = factory.create(modelClass);
            store.put(key, viewModel);
        }
        return (T) viewModel;
    }
}
