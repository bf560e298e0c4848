package actionsheet;

public final class ActionItem {
    public final int id;
    public final int iconRes;

    public ActionItem(int id, int iconRes) {
        this.id = id;
        this.iconRes = iconRes;
    }
}
