package mvp;

import app.mvp.BaseView;

/** Holds the view a presenter talks to while it is attached. */
public abstract class BasePresenter<V extends BaseView> {
    private V view;

    public void attachView(V view) {
        this.view = view;
    }

    public void detachView() {
        this.view = null;
    }

    public V getView() {
        return view;
    }
}
