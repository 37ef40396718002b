/*
 * Groups child items under a non-focusable title item that is kept as the first child and named
 * after the group key with a "_title" suffix.
 */
package unnamed;

public class TitledGroup extends ButtonComponent {

    private final TextItem titleItem;

    public TitledGroup(String key, ActionHandler actionHandler, String title) {
        super(key, actionHandler);
        titleItem = new TextItem((new StringBuffer()).append(key).append("_title").toString(), title, actionHandler);
        titleItem.setState(1);
        titleItem.setFocusable(false);
        titleItem.setParent(this);
        getChildren().insertElementAt(titleItem, 0);
    }

    public final TextItem getTitleItem() {
    	return titleItem;
    }

    public final void setTitle(String title) {
    	titleItem.setText(title);
    	titleItem.setState(1);
    	titleItem.setFocusable(false);
    	titleItem.setParent(this);
        // The title item is put back at the front only if it has left the children list.
        if(!getChildren().contains(titleItem))
            getChildren().insertElementAt(titleItem, 0);
    }

}
