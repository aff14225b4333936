/*
 * Feeds an expandable list from two collections the caller owns: a list of group keys, and a map
 * from each key to that group's child rows. Every count and lookup first takes the group's key
 * from the list by position, then reads that key's child list from the map. A key with no map
 * entry therefore shows as a group with no children. Group and child views reuse the recycled view
 * when one is given, and otherwise inflate a stock platform layout.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The main menu: group titles are string ids; each child is a map with "title" (a string id) and
 * "image" (a drawable id), shown as one line with its icon.
 */
public class MainMenuAdapter extends BaseExpandableListAdapter {
    private final Context mContext;
    /**
     * Held by reference, not copied; every group position used below is an index into this list.
     */
    private final ArrayList<Integer> mGroups;
    private final HashMap<Integer, ArrayList<HashMap<String, Object>>> mChildren;

    public MainMenuAdapter(Context context, ArrayList<Integer> groups,
                           HashMap<Integer, ArrayList<HashMap<String, Object>>> children) {
        mContext = context;
        mGroups = groups;
        mChildren = children;
    }

    /**
     * Returns the group's child list, or a fresh empty list when the map has no entry for the key,
     * so callers get a size of 0 instead of a null.
     */
    private ArrayList<HashMap<String, Object>> children(int groupPosition) {
        ArrayList<HashMap<String, Object>> list = mChildren.get(mGroups.get(groupPosition));
        return list == null ? new ArrayList<HashMap<String, Object>>() : list;
    }

    @Override
    public int getGroupCount() {
        return mGroups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return children(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mGroups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return children(groupPosition).get(childPosition);
    }

    /**
     * Ids are plain positions, and hasStableIds reports false to match: a group's id changes
     * whenever its position does.
     */
    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A recycled row is rebound as it is; a new one is inflated only when the list has none to
        // give.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext)
                    .inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
        }
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(mGroups.get(groupPosition));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                             ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        HashMap<String, Object> child = children(groupPosition).get(childPosition);
        TextView text = (TextView) convertView.findViewById(android.R.id.text1);
        // The map values are boxed Integers, and unboxing them selects the resource-id overloads.
        // So "title" must hold a string resource id and "image" a drawable resource id.
        text.setText((Integer) child.get("title"));
        // The icon goes on the left side; 0 for the top, right and bottom means no drawable there.
        text.setCompoundDrawablesWithIntrinsicBounds((Integer) child.get("image"), 0, 0, 0);
        // The gap between icon and text is given in pixels, not density-independent units.
        text.setCompoundDrawablePadding(16);
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
