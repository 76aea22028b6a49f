package android.databinding;

/**
 * What the data binding build generates for the app: the component passed to bindings. The app's
 * adapters are static, so it has no getters.
 */
public interface DataBindingComponent {
}
