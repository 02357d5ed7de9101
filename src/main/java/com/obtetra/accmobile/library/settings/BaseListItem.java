package com.obtetra.accmobile.library.settings;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.obtetra.accmobile.library.data.gids.Gid;

import java.text.Collator;
import java.util.Locale;
import java.util.Observable;

/**
 * Represents a list item.
 */
public class BaseListItem extends Observable implements Comparable<BaseListItem>
{
    protected Context m_context;

    private Drawable m_icon;
    private int m_iconBgColor;
    private String m_title;
    private String m_subTitle;
    private boolean m_bShowSpinner;
    private boolean m_bShowEditButton;
    private Gid m_gid;

    /**
     * The default item has an empty title and subtitle, no icon and no edit button. m_context
     * stays null unless the Context constructor is used.
     */
    public BaseListItem() {
        this("", null, false);
    }

    public BaseListItem(Context context) {
        this();
        m_context = context;
    }

    public BaseListItem(String title, Drawable icon, boolean editButton) {
        this(title, "", icon, editButton);
    }

    public BaseListItem(String title, String subTitle, Drawable icon, boolean editButton) {
        m_title = title;
        m_subTitle = subTitle;
        m_bShowSpinner = false;
        m_bShowEditButton = editButton;
        m_icon = icon;
        m_iconBgColor = 0;
    }

    public Gid getGid() {
        return m_gid;
    }

    public void setGid(Gid gid) {
        m_gid = gid;
    }

    public String getTitle() {
        return m_title;
    }

    public void setTitle(String title) {
        m_title = title;
    }

    public String getSubTitle() {
        return m_subTitle;
    }

    public void setSubTitle(String subTitle) {
        m_subTitle = subTitle;
    }

    public Drawable getIcon() {
        return m_icon;
    }

    public void setIcon(Drawable icon) {
        this.m_icon = icon;
    }

    public int getIconBackgroundColor() {
        return m_iconBgColor;
    }

    public void setIconBackgroundColor(int color) {
        m_iconBgColor = color;
    }

    public boolean getShowSpinner() {
        return m_bShowSpinner;
    }

    /**
     * Changing the spinner always clears the icon, so a caller that wants an icon must set it
     * after this call.
     */
    public void setShowSpinner(boolean showSpinner) {
        m_bShowSpinner = showSpinner;
        m_icon = null;
    }

    public boolean getShowEditButton() {
        return m_bShowEditButton;
    }

    /**
     * Unlike the other setters, this one notifies observers at once.
     */
    public void setShowEditButton(boolean show) {
        m_bShowEditButton = show;
        notifyItemChanged();
    }

    public void refreshIcon() {}

    /**
     * Called when the adapter discards the item. Items that register receivers or observers undo
     * that here, since those registrations keep the item reachable.
     */
    public void release() {}

    /**
     * setChanged must come first; otherwise Observable.notifyObservers does nothing.
     */
    public void notifyItemChanged() {
        setChanged();
        notifyObservers(this);
    }

    @Override
    /**
     * Compares the title of this object with the title of the input object, falling back to the gid when the titles are equal.
     */
    public int compareTo(BaseListItem otherObject) {

        // A null item sorts after every non-null item.
        if (otherObject==null) {
            return -1;
        }

        Locale l = Locale.getDefault();
        Collator localComparator = Collator.getInstance(l);

        localComparator.setStrength(Collator.PRIMARY);
        // Titles compare by UTF-16 code units, so "Zoo" sorts before "apple".
        int nameCompare = m_title.compareTo(otherObject.getTitle()); //do a regular string compare - result isn't that important, its only to lump the names together

        if (nameCompare==0) {   //shouldn't get many names the same. if so compare based on the gid
            // Equal titles fall back to the gid, so distinct items with the same name still get a
            // stable order. As in BaseListAdapter, an item with no gid sorts before one with a gid.
            if (m_gid == null || otherObject.getGid() == null) {
                return m_gid == otherObject.getGid() ? 0 : (m_gid == null ? -1 : 1);
            }
            return m_gid.compareTo(otherObject.getGid());
        }

        return nameCompare;
    }
}
