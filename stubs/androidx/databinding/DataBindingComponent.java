// Stand-in for androidx.databinding.DataBindingComponent (data-binding compiler output, not served):
// the component that would hold instance binding adapters. The app's layouts use none.
package androidx.databinding;

public interface DataBindingComponent {
}
