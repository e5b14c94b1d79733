// Stand-in for android.arch.lifecycle:viewmodel 1.1.1 (not served): implemented by the support
// library's Fragment and FragmentActivity.
package android.arch.lifecycle;

public interface ViewModelStoreOwner {
    ViewModelStore getViewModelStore();
}
