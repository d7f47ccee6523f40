package unnamed;

/**
 * What a list row's model (ListItem) and its view (ListItemView) share.
 */
public interface EntryHolder
{
    String getText();

    ListItem getListItem();

    int getType();
}
