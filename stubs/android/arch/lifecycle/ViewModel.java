// Stand-in for android.arch.lifecycle:viewmodel 1.1.1 (not served): the support library's
// LoaderManager keeps its loaders in one (created whenever a Fragment's view is destroyed).
package android.arch.lifecycle;

public abstract class ViewModel {
    /** Called when the owning store is cleared; subclasses release what they hold. */
    protected void onCleared() {
    }
}
