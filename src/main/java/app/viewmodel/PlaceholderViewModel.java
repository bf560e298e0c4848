/*
 * Empty view model with no state or behavior of its own.
 */
package app.viewmodel;

import androidx.lifecycle.ViewModel;

public final class PlaceholderViewModel extends ViewModel {}
