package app.callbacks;

/** Marks which dialog checkbox a MigrateCheckListener serves (4: migrate queued attachments). */
public final class CheckboxCallback {

    public final int kind;

    public CheckboxCallback(int kind) {
        this.kind = kind;
    }
}
